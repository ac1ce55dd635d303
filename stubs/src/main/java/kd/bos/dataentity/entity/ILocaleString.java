/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a multi-language text, language code to text.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String DEFAULT_LANG = "zh_CN";

    default String getLocaleValue() {
        String v = get(DEFAULT_LANG);
        return v != null || isEmpty() ? v : values().iterator().next();
    }
}
