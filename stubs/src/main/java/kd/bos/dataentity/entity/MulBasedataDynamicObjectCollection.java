/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the value of a multi-select base-data field: rows whose
 * "fbasedataid" holds one referenced object each.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        super(itemType, parent);
    }
}
