/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a condition or formula as configurations save it (JSON):
 * {"expression":"<formula text>","filterCondition":{FilterCondition}}.
 */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private String expression;

    private FilterCondition filterCondition;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
