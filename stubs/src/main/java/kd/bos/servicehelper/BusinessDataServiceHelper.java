/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): loads whole entities (head, entries, references on first
 * read) from the stand-in's H2 tables. There is no cache: the "FromCache" variants read the database too.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return OrmEngine.load((MainEntityType) type, Arrays.asList(pkArray)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored, so every property of the entity is loaded; the platform's load
     * fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<Object> ids = OrmEngine.queryIds(entityName, filters, orderBy, -1);
        return OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), ids).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(Arrays.asList(load(entityName, "id", filters)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(Arrays.asList(load(entityName, selectProperties, filters)));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>(16);
        objs.forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    /** 数据不存在时返回 null（调用方据此判断已被删除）。 */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingleFromCache(pk, entityName);
    }

    /** 数据不存在时返回 null。 */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        List<DynamicObject> objs = OrmEngine.load(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pk));
        return objs.isEmpty() ? null : objs.get(0);
    }

    /**
     * selectProperties is ignored and the whole entity is loaded, whereas the platform loads only
     * the listed properties.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** 读取各实体（含分录行）引用的基础资料。 */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            DynamicObject obj = (DynamicObject) o;
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof DynamicComplexProperty) {
                    obj.get(p);
                } else if (p instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                    loadRefence(rows.toArray(), rows.getDynamicObjectType());
                }
            }
        }
    }
}
