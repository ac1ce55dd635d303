/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an output argument.
 */
package kd.bos.entity.formula;

public class OutValue<T> {

    private T value;

    public void set(T v) {
        this.value = v;
    }

    public T get() {
        return value;
    }
}
