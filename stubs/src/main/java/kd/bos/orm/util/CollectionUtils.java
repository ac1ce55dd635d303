/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): collection helpers.
 */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
