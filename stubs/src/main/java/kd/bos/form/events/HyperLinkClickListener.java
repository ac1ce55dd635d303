/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): listens to hyperlink clicks of a grid.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
