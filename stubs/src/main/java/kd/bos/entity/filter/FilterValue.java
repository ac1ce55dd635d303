/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): one compare value of a filter row.
 */
package kd.bos.entity.filter;

public class FilterValue {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
