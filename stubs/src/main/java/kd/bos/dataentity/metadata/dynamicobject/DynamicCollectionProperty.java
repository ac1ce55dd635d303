/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a property holding a DynamicObjectCollection of rows of an
 * item type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectCollection createCollection(DynamicObject parent) {
        return new DynamicObjectCollection(itemType, parent);
    }

    @Override
    public boolean isDbIgnore() {
        return true;
    }
}
