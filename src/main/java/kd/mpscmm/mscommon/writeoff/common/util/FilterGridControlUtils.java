/*
 * Converts filter conditions between the filter grid control, their JSON text and ORM QFilter
 * objects. A grid with no rows gives null text, and blank text gives a null QFilter, so a missing
 * condition passes through as null. Grid JSON is wrapped into a CRCondition before ConditionHelper
 * builds the filter, while CRCondition JSON is parsed directly.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;

/**
 * 过滤条件（过滤表格json、CRCondition json）转换
 */
public class FilterGridControlUtils {

    /**
     * 过滤表格的条件json，无条件时为空
     */
    public static String getFilterTextByControl(FilterGrid filterGrid) {
        FilterCondition condition = filterGrid.getFilterCondition();
        // No condition, or a condition with no rows, counts as no filter.
        if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return null;
        }
        return SerializationUtils.toJsonString(condition);
    }

    /**
     * 过滤条件json转QFilter，无条件时为空
     */
    public static QFilter filterTextToQfilter(String entityNumber, String filterText) {
        if (StringUtils.isBlank(filterText)) {
            return null;
        }
        CRCondition condition = new CRCondition();
        // Grid JSON holds only the filter condition, so it is wrapped into a CRCondition to reuse
        // the same conversion.
        condition.setFilterCondition(SerializationUtils.fromJsonString(filterText, FilterCondition.class));
        return ConditionHelper.getQFiltersFromConditon(entityNumber, condition);
    }

    /**
     * CRCondition json（核销类别单据条件）转QFilter，无条件时为空
     */
    public static QFilter crFilterTextToQfilter(String entityNumber, String crFilterText) {
        if (StringUtils.isBlank(crFilterText)) {
            return null;
        }
        // The text is parsed by ConditionHelper as a full CRCondition.
        return ConditionHelper.getQFiltersFromConditon(entityNumber, ConditionHelper.parseCondtion(crFilterText));
    }
}
