/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a check box field, stored as '1'/'0'.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(Boolean.FALSE);
    }
}
