/*
 * A filter that never matches: its QFilter compares 1 with 1 using '!=', and its expression is the
 * literal false.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * @description 外部恒假表达式
 */
public class FalseFilter extends AbstractWFFilter {

    @Override
    public QFilter toQFilter() {
        return new QFilter("1", "!=", 1);
    }

    @Override
    public String toExpression() {
        return "false";
    }

    @Override
    public void setInfo(WriteOffMatchConditionInfo info) {
        super.setInfo(info);
    }
}
