/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an entry (or sub-entry) of an entity: its rows of an EntryType.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
}
