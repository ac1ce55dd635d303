/*
 * Before a HXLB_WMQY_SDPP write-off record is generated, fills in the unit on record entries that
 * come from invoices. It gathers the entry ids of invoice rows with no unit, grouped by invoice
 * entity, queries each invoice entity once for the text unit of those entries, then turns each
 * name into a unit id through TaxcWriteOffUtil.getUnitId. Rows that already have a unit,
 * non-invoice rows and records whose unit property is not basedata are left as they are.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 出口退税核销（外贸企业）-三单匹配：生成核销记录前，发票分录的计量单位是单位名称（文本），
 * 按名称取系统计量单位（bd_measureunits）填到核销记录分录的单位上；报关单分录的单位由字段映射带出
 */
public class CktsThreeBillWriteOffPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP);
    }

    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        DynamicObjectCollection entry = recordBill.getDynamicObjectCollection("entry");
        // 核销记录分录的单位为计量单位基础资料时才需要转换
        if (entry == null || entry.isEmpty()
                || !(entry.getDynamicObjectType().getProperties().get("unit") instanceof BasedataProp)) {
            return;
        }
        // 发票分录id，按发票类型分组
        Map<String, Set<Long>> invoiceEntryIds = new HashMap<>(4);
        for (DynamicObject row : entry) {
            String billType = row.getString("billtype.id");
            if (row.getDynamicObject("unit") == null && isInvoice(billType)) {
                invoiceEntryIds.computeIfAbsent(billType, k -> new HashSet<>(16)).add(row.getLong("billentryid"));
            }
        }
        if (invoiceEntryIds.isEmpty()) {
            return;
        }
        Map<String, String> unitNames = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> ids : invoiceEntryIds.entrySet()) {
            DynamicObjectCollection items = QueryServiceHelper.query(ids.getKey(), "items.id as entryid,items.unit as unit",
                new QFilter("items.id", QCP.in, ids.getValue()).toArray());
            for (DynamicObject item : items) {
                // The key joins bill type and entry id so rows of two invoice types with the same
                // entry id do not overwrite each other.
                unitNames.put(ids.getKey() + "#" + item.getLong("entryid"), item.getString("unit"));
            }
        }
        for (DynamicObject row : entry) {
            String unitName = unitNames.get(row.getString("billtype.id") + "#" + row.getLong("billentryid"));
            // Rows without a name in the map, including all non-invoice rows, and rows whose unit
            // was filled meanwhile are skipped.
            if (StringUtils.isNotEmpty(unitName) && row.getDynamicObject("unit") == null) {
                // 系统中没有该单位时报错
                row.set("unit_id", TaxcWriteOffUtil.getUnitId(unitName));
            }
        }
    }

    private static boolean isInvoice(String billType) {
        // Only these two invoice entities count; any other bill type keeps its mapped unit.
        return TaxcWriteOffUtil.RIM_INV_SPECIAL.equals(billType) || TaxcWriteOffUtil.SIM_VATINVOICE.equals(billType);
    }
}
