/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a multi-language text field (value: OrmLocaleValue).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        setPropertyType(ILocaleString.class);
        setDefaultValue(null);
    }
}
