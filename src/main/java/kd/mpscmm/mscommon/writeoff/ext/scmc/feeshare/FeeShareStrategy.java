/*
 * Tells the engine which extra fields to load for the two fee-share types, keyed by payable
 * entity, so that later plugins can read them from the write-off object. It reuses the key
 * constants of FeeShareExpenseItemFilter, so renaming a field there changes what is loaded here.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 费用分摊核销策略：为实际、暂估费用分摊准备应付单上匹配与过滤要用的字段
 * （ActualShareMatchPlugin 的匹配条件、FeeShareExpenseItemFilter 的费用项目）
 */
public class FeeShareStrategy implements IWriteOffBasePlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> map = new HashMap<>(4);
        // Finance payables need the bill type and expense item for the filter, plus the
        // written-off flag and the source bill and entry ids; business payables need only the
        // expense item.
        map.put(FeeShareExpenseItemFilter.ENTITY_FINAPBILL, new HashSet<>(Arrays.asList("billtypeid", "iswrittenoff",
                FeeShareExpenseItemFilter.FINAP_EXPENSEITEM, "detailentry.e_sourcebillid", "detailentry.e_sourcebillentryid")));
        map.put(FeeShareExpenseItemFilter.ENTITY_BUSBILL, new HashSet<>(Arrays.asList(FeeShareExpenseItemFilter.BUS_EXPENSEITEM)));
        return map;
    }
}
