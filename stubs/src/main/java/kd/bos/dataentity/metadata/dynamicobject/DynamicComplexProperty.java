/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a property holding a referenced DynamicObject, stored as the
 * referenced object's id in its column.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private DynamicObjectType complexType;

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    /** 由引用对象的主键取得引用对象（基础资料属性从库中读取）。 */
    public Object resolve(Object id) {
        return id;
    }
}
