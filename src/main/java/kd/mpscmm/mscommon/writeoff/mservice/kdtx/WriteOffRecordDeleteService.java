/*
 * Deletes the write-off records named by the parameter. On a charge-off that carries a bill id
 * mapping, each record is first cloned. The clone's bill references on the header and on each
 * entry are pointed at the matching charge-off bill. The clones are saved before the originals are
 * deleted, so the charge-off bills keep a copy of the write-off.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;

/**
 * 分支 msmod_backwf_record_delete：删除核销记录；冲销时记录先转到冲销单（复制记录，原单据换成对应的冲销单据）
 */
public class WriteOffRecordDeleteService {

    /** 记录头、分录上的 单据类型 → 单据id、单据编号 字段 **/
    private static final String[][] BILL_KEYS = {{"billtype", "billid", "billno"}, {"assbilltype", "assbillid", "assbillno"},
        {"e_billtype", "e_billid", "e_billno"}};

    public void execute(BackWfParam param) {
        // All three conditions must hold; if any is missing, the records are deleted with no copy
        // made.
        if (param.isChargeOff() && param.getParamMap() != null && param.getParamMap().get("caBillIdMapping") != null) {
            transferToCa(param);
        }
        // Deletion comes after the transfer because the transfer loads the original records by
        // these same ids.
        DeleteServiceHelper.delete(param.getBillNumber(), new QFilter("id", "in", param.getRecordIds()).toArray());
    }

    @SuppressWarnings("unchecked")
    private void transferToCa(BackWfParam param) {
        String caBillType = (String) param.getParamMap().get("caBillType");
        // The mapping goes from an original bill id to its charge-off bill id. The numbers of all
        // target bills are fetched in one query so each clone can carry the new bill number.
        Map<Long, Long> caBillIdMapping = (Map<Long, Long>) param.getParamMap().get("caBillIdMapping");
        Map<Long, String> caBillNos = new HashMap<>(16);
        for (DynamicObject bill : QueryServiceHelper.query(caBillType, "id,billno",
                new QFilter("id", "in", caBillIdMapping.values()).toArray())) {
            caBillNos.put(bill.getLong("id"), bill.getString("billno"));
        }
        String billNumber = param.getBillNumber();
        List<DynamicObject> caRecords = new ArrayList<>(16);
        for (DynamicObject record : AbstractWfKdtxService.load(billNumber, param.getRecordIds())) {
            // The returned clone is what gets repointed and saved; the loaded record is only used
            // as its source.
            DynamicObject caRecord = WriteOffRecordHelper.cloneRecord(record, billNumber);
            toCaBill(caRecord, caBillType, caBillIdMapping, caBillNos);
            // Entries can carry their own bill type, id and number fields, so each entry is
            // repointed by the same rules as the header.
            for (DynamicObject entry : caRecord.getDynamicObjectCollection("entry")) {
                toCaBill(entry, caBillType, caBillIdMapping, caBillNos);
            }
            caRecords.add(caRecord);
        }
        // All clones are saved in a single call, before any original is deleted.
        SaveServiceHelper.save(caRecords.toArray(new DynamicObject[0]));
    }

    /**
     * Repoints each of the three type, id and number field groups on obj whose bill type number
     * equals caBillType. For example, take billtype of the charge-off type, billid 10 and the
     * mapping {10→20}: billid becomes 20 and billno becomes the number fetched for bill 20. A
     * group whose id has no mapping is left as it is.
     */
    private static void toCaBill(DynamicObject obj, String caBillType, Map<Long, Long> caBillIdMapping, Map<Long, String> caBillNos) {
        for (String[] keys : BILL_KEYS) {
            // The group is skipped if the object lacks the field, the type is empty or the type is
            // another bill; this check lets one method serve both the header and the entries.
            if (!obj.containsProperty(keys[0]) || obj.getDynamicObject(keys[0]) == null
                    || !caBillType.equals(obj.getDynamicObject(keys[0]).getString("number"))) {
                continue;
            }
            Long caBillId = caBillIdMapping.get(obj.getLong(keys[1]));
            // If bill 20 was not returned by the number query, billno is set to null here.
            if (caBillId != null) {
                obj.set(keys[1], caBillId);
                obj.set(keys[2], caBillNos.get(caBillId));
            }
        }
    }
}
