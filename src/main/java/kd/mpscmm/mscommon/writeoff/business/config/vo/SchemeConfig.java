/*
 * Wraps a write-off scheme record and exposes its fields, its referenced rule ids and the sort
 * rows from its "sortentry" collection. build() wraps every sort row as a BillSortConfig once.
 * After that, lookups by bill alias only filter that in-memory list. Referenced rules are read
 * through getRefId, which reports an unset reference as 0 rather than null.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销方案配置（msmod_scheme）
 */
public class SchemeConfig extends AbstractObjToWFTypeConfig {

    /**
     * Filled only by build(), in the order of the "sortentry" collection.
     */
    private final List<BillSortConfig> billSortConfigs = new ArrayList<>(4);

    private SchemeConfig(DynamicObject obj) {
        super(obj);
    }

    public static SchemeConfig build(DynamicObject obj) {
        SchemeConfig config = new SchemeConfig(obj);
        for (DynamicObject sortEntry : obj.getDynamicObjectCollection("sortentry")) {
            config.billSortConfigs.add(new BillSortConfig(sortEntry));
        }
        return config;
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }

    public Long getId() {
        return getObj().getLong("id");
    }

    public String getName() {
        return getObj().getString("name");
    }

    public Long getMatchRuleId() {
        return getRefId("matchrule");
    }

    /**
     * 分摊规则，未配置时为0
     */
    public Long getShareRuleId() {
        return getRefId("sharerule");
    }

    /**
     * An empty reference gives 0L, so callers test for 0 rather than null; this is the "0 when not
     * configured" rule noted on getShareRuleId.
     */
    private Long getRefId(String key) {
        DynamicObject ref = getObj().getDynamicObject(key);
        return ref == null ? 0L : ref.getLong("id");
    }

    /**
     * 无条件匹配的方案
     */
    public boolean isNoCondition() {
        return getObj().getBoolean("isunconditionmatch");
    }

    /**
     * 单据的排序配置
     */
    public List<BillSortConfig> getBillSortConfigsByBillTypeKey(String billAlias) {
        // Returns a new list on each call, in row order, and several rows may share one alias. The
        // comparison calls equals on each row's alias, so an unknown alias or a null argument
        // gives an empty list.
        List<BillSortConfig> configs = new ArrayList<>(4);
        for (BillSortConfig sortConfig : billSortConfigs) {
            if (sortConfig.getBillAlias().equals(billAlias)) {
                configs.add(sortConfig);
            }
        }
        return configs;
    }
}
