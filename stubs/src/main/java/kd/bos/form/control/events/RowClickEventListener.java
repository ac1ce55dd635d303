/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): listens to row clicks of a grid.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent e) {
    }

    default void entryRowDoubleClick(RowClickEvent e) {
    }
}
