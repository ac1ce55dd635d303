/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a filter grid on the entity named by setEntityNumber, holding
 * the condition the user entered and the columns offered.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private FilterCondition filterCondition;
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;

    public void SetValue(FilterCondition condition) {
        this.filterCondition = condition;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }
}
