/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the page cache of a form: a string map kept by the host view
 * for the life of the page.
 */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
