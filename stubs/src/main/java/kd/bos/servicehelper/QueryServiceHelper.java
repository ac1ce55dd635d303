/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): queries of entity data by select string and QFilters, run by
 * the stand-in's ORM on H2. Result rows are keyed by the alias ("x as y") or else the literal path; a base-data
 * field gives its id.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        OrmEngine.Result r = OrmEngine.query(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicSimpleProperty[] props = new DynamicSimpleProperty[r.names.size()];
        for (int i = 0; i < props.length; i++) {
            props[i] = type.registerSimpleProperty(new DynamicSimpleProperty(r.names.get(i), r.types.get(i), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < props.length; i++) {
                row.set(props[i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return OrmEngine.query(entityName, selectFields, filters, orderBys, top).toDataSet();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmEngine.queryIds(entityName, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return OrmEngine.queryIds(entityName, filters, orderBys, top);
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys,
        int top) {
        return OrmEngine.queryIds(entityName, filters, orderBys, top);
    }
}
