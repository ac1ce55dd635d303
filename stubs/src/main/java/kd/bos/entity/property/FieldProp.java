/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): base of the simple field properties, stored in one column.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    public String getFilterControlType() {
        return "text";
    }
}
