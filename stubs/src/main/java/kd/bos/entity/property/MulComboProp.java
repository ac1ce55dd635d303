/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a multi-select drop-down field (values joined by commas).
 */
package kd.bos.entity.property;

public class MulComboProp extends FieldProp {

    public MulComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
