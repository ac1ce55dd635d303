/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): listens to the opening of the record behind a base-data field.
 */
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
