/*
 * Converts rows from a platform DataSet into lightweight DynamicObjects. build derives a plain
 * dynamic type from the row metadata. getProperties snapshots that type's properties, and
 * toDynamicObject copies one row into a new object by position. Callers build the type and
 * property array once and reuse them for every row.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.ORMUtil;

/**
 * DataSet工具
 *
 */
public class DataSetHelper {

    /**
     * 构建DynamicObject简单属性类型
     *
     * @param rowMeta
     */
    public static DynamicObjectType build(RowMeta rowMeta) {
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        int fieldCount = rowMeta.getFieldCount();

        for (int i = 0; i < fieldCount; ++i) {
            Field field = rowMeta.getField(i);
            String fieldName = field.getAlias();
            // Empty or duplicate aliases are renamed to "Property" plus the column index. For
            // example, two columns both aliased "qty" at indexes 0 and 1 become "qty" and
            // "Property1".
            if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName)) {
                fieldName = "Property" + i;
            }

            // The Java property type is mapped from the column's data type, and nullability
            // follows the column.
            Class<?> propertyType = ORMUtil.getPropertyType(field.getDataType());
            DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
            property.setEnableNull(field.isNullable());
            dt.registerSimpleProperty(property);
        }

        return dt;
    }

    public static DynamicSimpleProperty[] getProperties(DynamicObjectType dt) {
        return dt.getProperties().toArray(new DynamicSimpleProperty[0]);
    }

    /**
     * dataset转dynamicobject换
     *
     * @param row
     * @param properties
     * @param dt
     */
    public static DynamicObject toDynamicObject(Row row, DynamicSimpleProperty[] properties, DynamicObjectType dt) {
        DynamicObject obj = new DynamicObject(dt, true);
        obj.beginInit();

        for (int i = 0; i < properties.length; ++i) {
            // Values are copied by position, so property i must correspond to column i, which
            // holds when properties come from a type built by build from the same RowMeta.
            properties[i].setValueFast(obj, row.get(i));
        }

        obj.endInit();
        return obj;
    }

}
