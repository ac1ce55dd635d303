/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an entry of an entity (table with fentryid, fid, fseq).
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
