/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a sub-entry of an entry (table with fdetailid, fentryid, fseq).
 */
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
