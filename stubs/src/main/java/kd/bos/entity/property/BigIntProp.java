/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a big integer (long) field.
 */
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    public BigIntProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
