/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): listens to the search of a filter container.
 */
package kd.bos.form.control.events;

public interface SearchClickListener {

    void click(SearchClickEvent e);
}
