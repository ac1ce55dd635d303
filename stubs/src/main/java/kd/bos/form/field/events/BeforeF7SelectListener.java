/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): listens to the opening of the F7 list of a base-data field.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
