/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a text field.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
