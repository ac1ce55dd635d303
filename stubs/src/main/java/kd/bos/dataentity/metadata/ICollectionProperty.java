/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a property holding a collection of rows (an entry).
 */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
