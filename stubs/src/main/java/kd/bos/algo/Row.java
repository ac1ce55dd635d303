/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): one row of a DataSet, read by field name or index.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.utils.ObjectConverter;

public interface Row {

    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        return (Long) ObjectConverter.convert(get(field), Long.class);
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) ObjectConverter.convert(get(field), BigDecimal.class);
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}
