/*
 * Helps match source rows to target bills. It decides whether a base data field is matched by
 * master id, and it builds in filters that narrow the target query using source values. Only plain
 * equality conditions become filters.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;

/**
 * 匹配工具
 */
public class MatcherUtil {

    /**
     * 基础资料字段是否按主档（masterid）匹配：引用的基础资料带 masterid 字段（如物料）
     */
    public static boolean isUseMasterid(IDataEntityProperty prop) {
        // Only base data properties qualify, and assistant data properties are excluded.
        if (!(prop instanceof BasedataProp) || prop instanceof AssistantProp) {
            return false;
        }
        String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
        // Checks the referenced entity's metadata for a masterid field.
        return baseEntityId != null
                && EntityMetadataCache.getDataEntityType(baseEntityId).getProperties().containsKey("masterid");
    }

    /**
     * 按来源数据预筛目标单据：等值匹配条件取来源列的值集合做 in 过滤，其他比较由逐行匹配表达式判断
     */
    public static List<QFilter> buildQueryFilter(List<MatchConditionConfig> matchConditionConfigs, DataTable srcTable) {
        List<QFilter> filters = new ArrayList<>(16);
        for (MatchConditionConfig config : matchConditionConfigs) {
            // Non-equal comparisons, and conditions where empty counts as equal, are skipped and
            // add no filter.
            if (!"=".equals(config.getComparison()) || config.getEmptyEqual()) {
                continue;
            }
            Set<Object> values = srcTable.getColumnValues(config.getSrcBillFieldKey());
            List<Object> filterValues = new ArrayList<>(values.size());
            for (Object value : values) {
                // Base data values are reduced to their pk, so the filter compares ids. For
                // example, source values with pks 10 and 11 give a filter of the target field in
                // (10, 11).
                filterValues.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            filters.add(new QFilter(config.getTargetBillFieldKey(), "in", filterValues));
        }
        return filters;
    }
}
