/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a large text field.
 */
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

    public String getClientType() {
        return "largetext";
    }
}
