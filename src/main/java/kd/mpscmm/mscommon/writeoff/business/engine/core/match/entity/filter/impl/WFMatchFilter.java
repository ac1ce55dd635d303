/*
 * A single field comparison stored as field key, operator and value. It renders itself as a new
 * QFilter or as expression text, and fillInfo records it as a WriteOffMatchConditionInfo for match
 * result details.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * @description 外部匹配表达式
 */
public class WFMatchFilter extends AbstractWFFilter {

    private String fieldKey;
    private String comparsion;
    private Object value;

    public WFMatchFilter(String fieldKey, String comparsion, Object value) {
        this.fieldKey = fieldKey;
        this.comparsion = comparsion;
        this.value = value;
    }

    @Override
    public String toExpression() {

        Object exprValue = value;
        // A Date is written as a to_date call with second precision in the JVM's default time
        // zone, giving for example 'field >= to_date(...)'. Any other value reuses the string form
        // of the QFilter.
        if (value instanceof Date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = dateFormat.format((Date) value);
            exprValue = "to_date('" + date + "','yyyy-MM-dd HH:mm:ss')";
            return String.format("%s %s %s", fieldKey, comparsion, exprValue);
        }

        return String.valueOf(toQFilter());
    }

    public void fillInfo() {
        // The value is stored as text, so a null value is recorded as "null".
        setInfo(new WriteOffMatchConditionInfo(fieldKey, comparsion, String.valueOf(value)));
    }

    @Override
    public QFilter toQFilter() {
        return new QFilter(fieldKey, comparsion, value);
    }

    @Override
    public String toString() {
        return "WFMatchFilter [" + fieldKey + comparsion + value + "]";
    }
}
