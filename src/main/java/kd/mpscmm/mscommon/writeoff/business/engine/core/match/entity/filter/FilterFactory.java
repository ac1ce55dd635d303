/*
 * Builds the filter objects used in write-off matching, each of which can later become a QFilter
 * or an expression string. A field comparison becomes a WFMatchFilter, a ready QFilter is wrapped
 * as a QWFFilter, a FilterBuilder becomes a WFConditionFilter, and createFalse gives a filter that
 * matches nothing.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.FalseFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;

/**
 * @description 外部表达式工厂
 */
public class FilterFactory {

    public static WFMatchFilter create(String targetEntity, String fieldKey, String comparsion, Object value) {
        return new WFMatchFilter(fieldKey, comparsion, value);
    }

    public static QWFFilter createQFilter(QFilter filter) {
        return new QWFFilter(filter);
    }

    /**
     * The test for an empty field depends on the property type. An empty basedata reference and an
     * empty decimal are both matched with '= 0'. Text fields treat both the empty string and a
     * single space as empty. Any other type, including a null property, falls through to 'is
     * null'.
     */
    public static WFMatchFilter createEqualsEmpty(String fieldKey, IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return new WFMatchFilter(fieldKey, "=", 0);
        } else if (property instanceof DecimalProp) {
            return new WFMatchFilter(fieldKey, "=", 0);
        } else if (property instanceof TextProp) {
            //文本型字段通常为空和空格都算作空值
            return new WFMatchFilter(fieldKey, "in", new Object[]{ "", " " });
        } else {
            return new WFMatchFilter(fieldKey, "is null", null);
        }
    }

    public static WFConditionFilter createCondition(FilterBuilder buildFilter) {
        return new WFConditionFilter(buildFilter);
    }

    public static FalseFilter createFalse() {
        return new FalseFilter();
    }

}
