/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a long field.
 */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
