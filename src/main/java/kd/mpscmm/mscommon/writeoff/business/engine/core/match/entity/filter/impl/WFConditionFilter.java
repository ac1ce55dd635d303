/*
 * Adapts a FilterBuilder to the match-filter contract, taking the query filter from getQFilter and
 * the expression from the builder's filter script.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;

/**
 * @description 条件过滤规则
 */
public class WFConditionFilter implements IWFFilter {

    private final FilterBuilder buildFilter;

    public WFConditionFilter(FilterBuilder buildFilter) {
        this.buildFilter = buildFilter;
    }

    @Override
    public QFilter toQFilter() {
        return buildFilter.getQFilter();
    }

    @Override
    public String toExpression() {
        // Only the first string of the built script is used as the expression.
        String[] filterStrings = buildFilter.buildFilterScript();
        return filterStrings[0];
    }
}
