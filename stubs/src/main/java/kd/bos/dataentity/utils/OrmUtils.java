/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): deep copy of a DynamicObject with its entries.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * Copies properties into a new object of the same type, recursing into entry rows; references are
 * set from their "_id" value, and skipped properties are left unset.
 */
public class OrmUtils {

    public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(p);
                for (DynamicObject row : (DynamicObjectCollection) src.get(p)) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (p == src.getDataEntityType().getPrimaryKey() && clearPrimaryKeyValue
                || onlyDbProperty && p.isDbIgnore()) {
                continue;
            } else {
                copy.set(p, p instanceof DynamicComplexProperty ? src.get(p.getName() + "_id") : src.get(p));
            }
        }
        return copy;
    }
}
