/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): writes a DynamicObject (with its entries) to JSON and reads it
 * back against its type: plain values as JSON values (dates as milliseconds), referenced objects by id,
 * entries as arrays.
 */
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return toJson((DynamicObject) dataEntity, option).toJSONString();
    }

    public static Object deSerializerFromString(String text, IDataEntityType type) {
        return fromJson(JSON.parseObject(text), (DynamicObjectType) type);
    }

    private static JSONObject toJson(DynamicObject obj, DataEntitySerializerOption option) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                if (option.isIncludeCollectionProperty()) {
                    JSONArray rows = new JSONArray();
                    for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                        rows.add(toJson(row, option));
                    }
                    json.put(p.getName(), rows);
                }
                continue;
            }
            Object v = p instanceof DynamicComplexProperty ? obj.get(p.getName() + "_id") : obj.get(p);
            json.put(p.getName(), v instanceof Date ? ((Date) v).getTime() : v);
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!json.containsKey(p.getName())) {
                continue;
            }
            Object v = json.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) row, itemType));
                }
            } else if (v != null && Date.class.isAssignableFrom(p.getPropertyType())) {
                obj.set(p, new Date(((Number) v).longValue()));
            } else if (v instanceof Map && ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
                OrmLocaleValue text = new OrmLocaleValue();
                ((Map<String, Object>) v).forEach((k, s) -> text.put(k, (String) s));
                obj.set(p, text);
            } else {
                obj.set(p, v);
            }
        }
        return obj;
    }
}
