/*
 * Each write-off match filter can render itself as a QFilter for queries and as an expression
 * string. The static helpers combine a list of filters into a QFilter array of the same positions,
 * into one AND-chained QFilter, or into one ' and '-joined expression.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * @description 外部表达式公用接口
 */
public interface IWFFilter {

    public QFilter toQFilter();

    public String toExpression();

    public static QFilter[] toQFilters(List<IWFFilter> filters) {
        // There is one slot for each list element, so positions are kept, and a null element
        // leaves null at its index.
        final QFilter[] filter = new QFilter[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            final IWFFilter iwfFilter = filters.get(i);
            if (iwfFilter != null) {
                filter[i] = filters.get(i).toQFilter();
            }
        }
        return filter;
    }

    public static QFilter toSingleQFilter(List<IWFFilter> filters) {
        QFilter filter = null;
        for (IWFFilter wfMatchFilter : filters) {
            // The first filter's QFilter becomes the chain head and later ones are ANDed onto it,
            // so an empty list returns null.
            if (filter == null) {
                filter = wfMatchFilter.toQFilter();
            } else {
                filter.and(wfMatchFilter.toQFilter());
            }
        }
        return filter;
    }

    public static String toSingleExpression(List<IWFFilter> filters) {
        // An empty list gives the empty string, and two filters give 'exprA and exprB'.
        if (filters.isEmpty()) {
            return "";
        }
        StringBuilder exprBuilder = null;
        for (IWFFilter wfMatchFilter : filters) {
            if (exprBuilder == null) {
                exprBuilder = new StringBuilder();
            } else {
                exprBuilder.append(" and ");
            }
            exprBuilder.append(wfMatchFilter.toExpression());
        }
        if (exprBuilder == null) {
            return "";
        }

        return exprBuilder.toString();
    }

}
