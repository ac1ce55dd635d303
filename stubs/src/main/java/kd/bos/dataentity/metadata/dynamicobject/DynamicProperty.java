/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a property of a DynamicObjectType, with its column alias
 * (none: not stored); values live in the DynamicObject.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty extends DynamicMetadata implements IDataEntityProperty {

    private Class<?> propertyType = Object.class;

    /** 字段都在实体的主表中（不分表组）。 */
    @Override
    public String getTableGroup() {
        return "";
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public boolean isDbIgnore() {
        return getAlias().isEmpty();
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

}
