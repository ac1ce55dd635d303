/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an amount field, controlled by a currency field.
 */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private String controlPropName;

    /** 控制字段（计量单位或币别）的标识。 */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
