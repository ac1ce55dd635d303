/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a user field.
 */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    @Override
    public String getFilterControlType() {
        return "user";
    }
}
