/*
 * Wraps an existing QFilter as a match filter; toQFilter returns that same instance, and
 * toExpression returns its string form, or "null" when none was given.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;

/**
 * @description 直接使用QFilter作为外部过滤条件
 */
public class QWFFilter extends AbstractWFFilter {

    private QFilter srcFilter;

    public QWFFilter(QFilter srcFilter) {
        this.srcFilter = srcFilter;
    }

    @Override
    public QFilter toQFilter() {
        return srcFilter;
    }

    @Override
    public String toExpression() {
        return String.valueOf(srcFilter);
    }
}
