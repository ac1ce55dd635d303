/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): converts a value (from the caller or from the database) to a
 * property's Java type.
 */
package kd.bos.dataentity.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Returns the value unchanged when it already fits the type (except Dates, which are copied);
 * DynamicObjects become their pk, blank text gives zero for numbers, and other targets return the
 * value.
 */
public class ObjectConverter {

    public static Object convert(Object v, Class<?> type) {
        if (v == null || type == null || type == Object.class || type.isInstance(v) && !(v instanceof Date)) {
            return v;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString().trim();
        if (type == String.class) {
            return v instanceof ILocaleString ? s : v.toString();
        }
        if (type == Long.class || type == long.class) {
            return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : new BigDecimal(s).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : new BigDecimal(s).intValue();
        }
        if (type == BigDecimal.class) {
            return v instanceof BigDecimal ? v : s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (type == Boolean.class || type == boolean.class) {
            return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (Date.class.isAssignableFrom(type)) {
            return v instanceof Date ? new Date(((Date) v).getTime()) : v;
        }
        if (type == ILocaleString.class || type == OrmLocaleValue.class) {
            return new OrmLocaleValue(s);
        }
        return v;
    }
}
