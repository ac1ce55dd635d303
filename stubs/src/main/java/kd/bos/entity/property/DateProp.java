/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a date field.
 */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    @Override
    public String getFilterControlType() {
        return "date";
    }
}
