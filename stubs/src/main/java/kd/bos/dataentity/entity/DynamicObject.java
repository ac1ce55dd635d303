/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a data entity typed by a DynamicObjectType. Values are read
 * and written by property name or by a dotted path through references ("org.number"); a base-data field holds the
 * referenced object (loaded on first read when only its id is known); "<field>_id" and "<field>.id" give that id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.exception.KDException;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<IDataEntityProperty, Object> values = new HashMap<>(16);

    private Object parent;

    private boolean initialized = true;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, boolean initialized) {
        this.type = type;
        this.initialized = initialized;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void beginInit() {
        initialized = false;
    }

    public void endInit() {
        initialized = true;
    }

    @Override
    public Object getPkValue() {
        if (type.getPrimaryKey() == null) {
            return type.getProperty("id") == null ? null : get(type.getProperty("id"));
        }
        return get((DynamicProperty) type.getPrimaryKey());
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(IDataEntityProperty p) {
        Object v = values.get(p);
        if (p instanceof DynamicComplexProperty) {
            if (v != null && !(v instanceof DynamicObject)) {
                v = ((DynamicComplexProperty) p).resolve(v);
                if (v != null) {
                    values.put(p, v);
                }
            }
        } else if (v == null && p instanceof DynamicCollectionProperty) {
            v = ((DynamicCollectionProperty) p).createCollection(this);
            values.put(p, v);
        } else if (v == null && p instanceof DynamicSimpleProperty && !values.containsKey(p)) {
            v = ((DynamicSimpleProperty) p).getDefaultValue();
        }
        return v;
    }

    public void set(IDataEntityProperty p, Object value) {
        if (p instanceof DynamicComplexProperty) {
            value = idOrObject(value);
        } else if (!(p instanceof DynamicCollectionProperty)) {
            value = ObjectConverter.convert(value, p.getPropertyType());
        }
        values.put(p, value);
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && "id".equalsIgnoreCase(name.substring(dot + 1))
            && type.getProperty(name.substring(0, dot)) instanceof DynamicComplexProperty) {
            return get(name.substring(0, dot) + "_id");
        }
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        DynamicProperty ref = refProperty(name);
        if (ref != null) {
            Object v = values.get(ref);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        throw noProperty(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
            return;
        }
        DynamicProperty ref = refProperty(name);
        if (ref != null) {
            values.put(ref, idOrObject(value));
            return;
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        throw noProperty(name);
    }

    private DynamicProperty refProperty(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p instanceof DynamicComplexProperty ? p : null;
    }

    private static Object idOrObject(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String s = value.toString().trim();
        return s.isEmpty() || "0".equals(s) ? null : value;
    }

    private KDException noProperty(String name) {
        return new KDException(String.format("实体类型%s中不存在名为%s的属性", type.getName(), name));
    }

    /** 取简单值：基础资料字段取其主键。 */
    private Object plain(String name) {
        return type.getProperty(name) instanceof DynamicComplexProperty ? get(name + "_id") : get(name);
    }

    public String getString(String name) {
        Object v = plain(name);
        if (v == null) {
            return null;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : (String) ObjectConverter.convert(v, String.class);
    }

    public long getLong(String name) {
        Object v = plain(name);
        return v == null ? 0L : (Long) ObjectConverter.convert(v, Long.class);
    }

    public int getInt(String name) {
        Object v = plain(name);
        return v == null ? 0 : (Integer) ObjectConverter.convert(v, Integer.class);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : (BigDecimal) ObjectConverter.convert(v, BigDecimal.class);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) ObjectConverter.convert(v, Boolean.class);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }
}
