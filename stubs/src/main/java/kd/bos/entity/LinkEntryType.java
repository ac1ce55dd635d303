/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the BOTP link entry of a bill.
 */
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
