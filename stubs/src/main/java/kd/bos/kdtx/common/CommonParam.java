/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a KDTX branch parameter holding named values.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

public class CommonParam extends Param {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>(16);

    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
