/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): entity metadata, read from the classpath resource
 * metadata/<key>.json (one file per entity or form) instead of the platform's metadata store.
 *
 * Format (only what the callers use):
 *   {"key":"im_purinbill", "kind":"bill|basedata|plain", "name":"采购入库单", "table":"t_im_purinbill",
 *    "dbRoute":"scm", "app":"im", "inherit":"<parent entity key>", "billNo":"billno",
 *    "fields":[{"key":"org", "type":"Org", "alias":"forgid", "ref":"bos_org", "name":"组织",
 *               "items":[{"value":"A","name":"暂存"}]   (Combo / BillStatus)
 *               "ctrl":"unit"}],                         (Qty / Amount: unit or currency field)
 *    "entries":[{"key":"billentry", "table":"t_im_purinbillentry", "kind":"link" (a BOTP link entry),
 *                "fields":[...], "entries":[{"key":"subentryentity", "table":"...", "fields":[...]}]}],
 *    "form":{"plugins":["..."], "controls":["..."], "operations":["save", {"key":"audit","name":"审核"}]}}
 * "type" is the simple name of the property class in kd.bos.entity.property without "Prop". The head gets the
 * primary key "id" (column fid, a Long unless "id" is listed among the fields with another type); an entry gets
 * "id" (fentryid) and "seq" (fseq) and its table a column fid; a sub-entry "id" (fdetailid), "seq" (fseq) and
 * a column fentryid. A field without alias is not stored. "kind":"bill" gives a BillEntityType. With "inherit",
 * the parent's fields and entries come first and the child's are added (same key: the child's wins); the parent's
 * table, kind and route are kept unless the child names its own.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Builds entity types from classpath JSON and keeps each one in a map keyed by the requested
 * number; it is built once under the class lock and never removed. loadJson reads the file and, if
 * it names a parent, loads and merges the parent first, so an inheritance chain resolves from the
 * root down; merge replaces fields that share a key and merges entries that share a key. build
 * picks the head type and defaults the route to scm. fill then registers the pk, seq, the other
 * fields and the entry types in that order, recursing so that an entry's non-link entries become
 * sub-entries. A missing file raises KDException, and operations and allKeys reread the resources
 * on every call.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>(64);

    private static final Map<String, MainEntityType> ID_ONLY = new HashMap<>(16);

    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = build(loadJson(entityNumber));
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    /** 实体的标识即其编码。 */
    public static MainEntityType getDataEntityTypeById(String entityId) {
        return getDataEntityType(entityId);
    }

    /** 表单的操作：每个含 key 及 name（多语言文本）。 */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        List<Map<String, Object>> ops = new ArrayList<>(16);
        JSONObject form = loadJson(entityNumber).getJSONObject("form");
        JSONArray list = form == null ? null : form.getJSONArray("operations");
        for (Object op : list == null ? new JSONArray() : list) {
            String key = op instanceof JSONObject ? ((JSONObject) op).getString("key") : op.toString();
            String name = op instanceof JSONObject ? ((JSONObject) op).getString("name") : key;
            Map<String, Object> m = new HashMap<>(4);
            m.put("key", key);
            m.put("name", new LocaleString(name == null ? key : name));
            ops.add(m);
        }
        return ops;
    }

    public static TableDefine loadMainTableDefine(String entityNumber) {
        return ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber);
    }

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return ConvertMetaServiceHelper.loadTableDefine(entityNumber, entryKey);
    }

    public static boolean exists(String entityNumber) {
        return entityNumber != null && resource(entityNumber) != null;
    }

    /** 没有元数据文件的基础资料的占位类型：只有主键 id。 */
    public static synchronized MainEntityType idOnlyType(String entityNumber) {
        return ID_ONLY.computeIfAbsent(String.valueOf(entityNumber), k -> {
            MainEntityType t = new MainEntityType(k);
            addPk(t, new DynamicSimpleProperty("id", Object.class, null), "");
            return t;
        });
    }

    /** 读取实体元数据 JSON（已并入继承的父实体）。 */
    public static JSONObject loadJson(String entityNumber) {
        URL url = resource(entityNumber);
        if (url == null) {
            throw new KDException(String.format("实体%s的元数据不存在（metadata/%s.json）", entityNumber, entityNumber));
        }
        JSONObject json;
        try (InputStream in = url.openStream()) {
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
        String parent = json.getString("inherit");
        return parent == null ? json : merge(loadJson(parent), json);
    }

    /** classpath 上全部元数据文件的实体编码。 */
    public static List<String> allKeys() {
        TreeSet<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> dirs = loader().getResources("metadata");
            for (URL dir : Collections.list(dirs)) {
                if ("file".equals(dir.getProtocol())) {
                    String[] files = new File(dir.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(".json")) {
                            keys.add(f.substring(0, f.length() - 5));
                        }
                    }
                } else if ("jar".equals(dir.getProtocol())) {
                    for (JarEntry e : Collections.list(((JarURLConnection) dir.openConnection()).getJarFile().entries())) {
                        String n = e.getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            keys.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
        return new ArrayList<>(keys);
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl == null ? EntityMetadataCache.class.getClassLoader() : cl;
    }

    private static URL resource(String entityNumber) {
        return loader().getResource("metadata/" + entityNumber + ".json");
    }

    private static JSONObject merge(JSONObject parent, JSONObject child) {
        JSONObject m = new JSONObject(new LinkedHashMap<>(parent));
        for (Map.Entry<String, Object> e : child.entrySet()) {
            if ("fields".equals(e.getKey()) || "entries".equals(e.getKey())) {
                Map<String, Object> byKey = new LinkedHashMap<>(16);
                for (JSONArray arr : new JSONArray[] {parent.getJSONArray(e.getKey()), (JSONArray) e.getValue()}) {
                    for (Object o : arr == null ? new JSONArray() : arr) {
                        String k = ((JSONObject) o).getString("key");
                        Object old = byKey.get(k);
                        byKey.put(k, old != null && "entries".equals(e.getKey()) ? merge((JSONObject) old, (JSONObject) o) : o);
                    }
                }
                m.put(e.getKey(), new JSONArray(new ArrayList<>(byKey.values())));
            } else {
                m.put(e.getKey(), e.getValue());
            }
        }
        m.put("inherit", child.getString("inherit"));
        return m;
    }

    private static MainEntityType build(JSONObject json) {
        String key = json.getString("key");
        MainEntityType type = "bill".equals(json.getString("kind")) ? new BillEntityType(key) : new MainEntityType(key);
        if (type instanceof BillEntityType) {
            ((BillEntityType) type).setBillNo(json.getString("billNo") == null ? "billno" : json.getString("billNo"));
        }
        type.setAppId(json.getString("app"));
        type.setInheritPath(json.getString("inherit"));
        type.setDBRouteKey(json.getString("dbRoute") == null ? "scm" : json.getString("dbRoute"));
        fill(type, json, "fid", null);
        return type;
    }

    private static void fill(EntityType type, JSONObject json, String pkAlias, String seqAlias) {
        String table = json.getString("table");
        boolean stored = table != null && !table.isEmpty();
        type.setAlias(stored ? table : "");
        type.setDisplayName(new LocaleString(json.getString("name") == null ? type.getName() : json.getString("name")));
        JSONArray fields = json.getJSONArray("fields") == null ? new JSONArray() : json.getJSONArray("fields");
        JSONObject pkField = null;
        for (Object f : fields) {
            if ("id".equals(((JSONObject) f).getString("key"))) {
                pkField = (JSONObject) f;
            }
        }
        DynamicSimpleProperty pk = pkField == null ? new LongProp() : (DynamicSimpleProperty) field(pkField, stored);
        addPk(type, pk, stored ? (pkField == null || pkField.getString("alias") == null ? pkAlias : pkField.getString("alias")) : "");
        if (seqAlias != null) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias(stored ? seqAlias : "");
            type.registerProperty(seq);
        }
        for (Object f : fields) {
            if (!"id".equals(((JSONObject) f).getString("key"))) {
                type.registerProperty(field((JSONObject) f, stored));
            }
        }
        JSONArray entries = json.getJSONArray("entries");
        for (Object o : entries == null ? new JSONArray() : entries) {
            JSONObject e = (JSONObject) o;
            String ekey = e.getString("key");
            boolean sub = type instanceof EntryType;
            EntryType entry = "link".equals(e.getString("kind")) ? new LinkEntryType(ekey)
                : sub ? new SubEntryType(ekey) : new EntryType(ekey);
            entry.setParent(type);
            entry.setDBRouteKey(type.getDBRouteKey());
            fill(entry, e, sub ? "fdetailid" : "fentryid", "fseq");
            EntryProp prop = new EntryProp();
            prop.setName(ekey);
            prop.setItemType(entry);
            prop.setDisplayName(entry.getDisplayName());
            type.registerProperty(prop);
        }
    }

    private static void addPk(DynamicObjectType type, DynamicSimpleProperty pk, String alias) {
        pk.setName("id");
        pk.setAlias(alias);
        type.registerProperty(pk);
        type.setPrimaryKey(pk);
    }

    private static DynamicProperty field(JSONObject f, boolean stored) {
        String key = f.getString("key");
        DynamicProperty p;
        try {
            p = (DynamicProperty) Class.forName("kd.bos.entity.property." + f.getString("type") + "Prop")
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(String.format("字段%s的类型%s不支持", key, f.getString("type")));
        }
        p.setName(key);
        p.setAlias(stored ? f.getString("alias") : "");
        p.setDisplayName(new LocaleString(f.getString("name") == null ? key : f.getString("name")));
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(f.getString("ref"));
        } else if (p instanceof MulBasedataProp) {
            ((MulBasedataProp) p).setBaseEntityId(f.getString("ref"));
        } else if (p instanceof ComboProp && f.getJSONArray("items") != null) {
            List<ValueMapItem> items = new ArrayList<>(16);
            for (Object o : f.getJSONArray("items")) {
                JSONObject i = (JSONObject) o;
                items.add(new ValueMapItem(i.getString("image"), i.getString("value"), new LocaleString(i.getString("name"))));
            }
            ((ComboProp) p).setComboItems(items);
        } else if (p instanceof QtyProp) {
            ((QtyProp) p).setControlPropName(f.getString("ctrl"));
        } else if (p instanceof AmountProp) {
            ((AmountProp) p).setControlPropName(f.getString("ctrl"));
        }
        return p;
    }
}
