/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a multi-select base-data field: rows with "fbasedataid" each, stored as the ids joined by commas in its column.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public void setBaseEntityId(String baseEntityId) {
        DynamicObjectType item = new DynamicObjectType(getName());
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        item.registerProperty(ref);
        setItemType(item);
    }

    @Override
    public DynamicObjectCollection createCollection(DynamicObject parent) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parent);
    }

    @Override
    public boolean isDbIgnore() {
        return getAlias().isEmpty();
    }
}
