/*
 * Checks a write-off record of one write-off type before it is accepted, to confirm that the
 * customs declaration entry it points to still exists. The record's entries are grouped by bill
 * type, and only the first declaration entry is looked up, using its bill id and entry id
 * together. If no matching row is found, a business exception stops the write-off. Otherwise the
 * check passes, including when the record has no declaration entries at all.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

public class CktsScqyWriteOffCheckPlugin implements IWriteOffCheckPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SCQY);
    }

    /**
     * 校验核销记录关联的报关单分录仍然存在
     */
    @Override
    public boolean checkWithoutException(DynamicObject recordBill) {
        DynamicObjectCollection entry = recordBill.getDynamicObjectCollection("entry");
        // Entries that share a billtype.id end up in one list. The empty default covers records
        // with no declaration rows.
        Map<String, List<DynamicObject>> entriesByBillType = entry.stream().collect(Collectors.groupingBy(a -> a.getString("billtype.id")));
        List<DynamicObject> exportListDetails = entriesByBillType.getOrDefault("tdm_export_declaration", new ArrayList<>(0));
        if (exportListDetails.size() > 0) {
            long billid = exportListDetails.get(0).getLong("billid");
            long billentryid = exportListDetails.get(0).getLong("billentryid");

            // Both ids are in the filter, so a bill that still exists but no longer holds that
            // entry row also returns null. The selected fields are not read afterwards.
            DynamicObject exportBill = QueryServiceHelper.queryOne("tdm_export_declaration", "org,billno,entryentity.itemno as itemno",
                    new QFilter("id", "=", billid).and("entryentity.id", "=", Long.valueOf(billentryid)).toArray());
            if (exportBill == null) {
                // The message reports only the bill id, not the entry id.
                throw new KDBizException(String.format(ResManager.loadKDString("报关单数据id:%s已不存在", "CktsScqyWriteOffCheckPlugin_0",
                        "mpscmm-mscommon-writeoff",new Object[0]), billid));
            }
        }
        return true;
    }
}
