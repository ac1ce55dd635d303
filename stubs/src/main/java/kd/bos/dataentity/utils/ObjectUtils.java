/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): emptiness test of a value.
 */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/**
 * True for null and for zero-length text, collections, maps or arrays.
 */
public class ObjectUtils {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && java.lang.reflect.Array.getLength(obj) == 0;
    }
}
