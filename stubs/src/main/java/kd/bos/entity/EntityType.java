/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an entity (head or entry) of a form's metadata; its alias is
 * its table.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** 本实体的字段（不含主键、分录序号和分录），按标识。 */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(16);
        for (IDataEntityProperty p : getProperties()) {
            boolean pseudo = p == getPrimaryKey() || this instanceof EntryType && "seq".equals(p.getName());
            if (!pseudo && (!(p instanceof DynamicCollectionProperty) || p instanceof kd.bos.entity.property.MulBasedataProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** 查找属性，本实体中没有时到分录中找。 */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty c : getProperties()) {
            if (c instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) c).getItemType() instanceof EntityType) {
                p = ((EntityType) ((DynamicCollectionProperty) c).getItemType()).findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
