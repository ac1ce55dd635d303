/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a date-time field.
 */
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(Date.class);
        setDefaultValue(null);
    }

    @Override
    public String getFilterControlType() {
        return "datetime";
    }
}
