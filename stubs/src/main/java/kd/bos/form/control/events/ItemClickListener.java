/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): listens to clicks on toolbar items.
 */
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent e) {
    }

    default void itemClick(ItemClickEvent e) {
    }
}
