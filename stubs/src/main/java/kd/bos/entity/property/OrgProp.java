/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an organisation field.
 */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    @Override
    public String getFilterControlType() {
        return "org";
    }
}
