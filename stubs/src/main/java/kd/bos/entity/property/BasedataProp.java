/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a base-data field: holds the referenced object, stored as its id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    /** 引用的基础资料实体编码。 */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.exists(baseEntityId) ? EntityMetadataCache.getDataEntityType(baseEntityId)
            : EntityMetadataCache.idOnlyType(baseEntityId);
    }

    @Override
    public Object resolve(Object id) {
        if (!EntityMetadataCache.exists(baseEntityId)) {
            DynamicObject ref = new DynamicObject(EntityMetadataCache.idOnlyType(baseEntityId));
            ref.set("id", id);
            return ref;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(id, baseEntityId);
    }

    public String getFilterControlType() {
        return "basedata";
    }
}
