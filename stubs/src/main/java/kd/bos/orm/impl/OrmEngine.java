/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the ORM on the stand-in's H2 tables. Queries take the
 * platform's select grammar ("a, entry.b, ref.c as x", dotted paths into entries and referenced base data),
 * QFilters and order-by strings and become one SQL select (entries and references left-joined); entities are
 * loaded with their entries, saved (head merged, entry rows rewritten) and deleted by primary key.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.db.DB;
import kd.bos.db.H2;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class OrmEngine {

    /** 查询结果：列名、列的 Java 类型与各行的值。 */
    public static final class Result {

        public final List<String> names = new ArrayList<>(16);

        public final List<Class<?>> types = new ArrayList<>(16);

        public final List<Object[]> rows = new ArrayList<>(16);

        public ListDataSet toDataSet() {
            Field[] fields = new Field[names.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(names.get(i), DataType.of(types.get(i)));
            }
            return new ListDataSet(new RowMeta(fields), rows);
        }
    }

    private static final class Col {

        final String sql;

        final Class<?> type;

        Col(String sql, Class<?> type) {
            this.sql = sql;
            this.type = type;
        }
    }

    /** 查询的 FROM：头表 t0，按需左连接分录和引用的基础资料表。 */
    private static final class From {

        final MainEntityType main;

        final Map<String, String> aliases = new HashMap<>(16);

        final StringBuilder joins = new StringBuilder();

        boolean entryJoined;

        From(MainEntityType main) {
            this.main = main;
        }

        String join(String key, String table, String alias, String on) {
            String a = aliases.get(key);
            if (a == null) {
                a = alias + aliases.size();
                aliases.put(key, a);
                joins.append(" left join ").append(table).append(' ').append(a).append(" on ").append(on.replace("#", a));
            }
            return a;
        }

        String entryPath(String path) {
            return entryPathOf(main, path);
        }

        Col resolve(String path) {
            String[] segs = entryPath(path.trim()).split("\\.");
            EntityType cur = main;
            String alias = "t0";
            IDataEntityProperty p = null;
            for (int i = 0; i < segs.length; i++) {
                p = cur.getProperties().get(segs[i]);
                if (p == null && segs[i].toLowerCase().endsWith("_id") && i == segs.length - 1) {
                    p = cur.getProperties().get(segs[i].substring(0, segs[i].length() - 3));
                    p = p instanceof BasedataProp ? p : null;
                }
                if (p == null) {
                    return null;
                }
                if (p instanceof EntryProp) {
                    EntryType et = (EntryType) ((EntryProp) p).getItemType();
                    if (et.getAlias().isEmpty()) {
                        return null;
                    }
                    String link = cur.getPrimaryKey().getAlias();
                    alias = join("e:" + et.getName(), et.getAlias(), "e", "#." + link + " = " + alias + "." + link);
                    entryJoined = true;
                    cur = et;
                    continue;
                }
                if (i == segs.length - 1) {
                    break;
                }
                if (!(p instanceof BasedataProp)) {
                    return null;
                }
                if (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1])) {
                    break;
                }
                String refKey = ((BasedataProp) p).getBaseEntityId();
                if (!EntityMetadataCache.exists(refKey)) {
                    return null;
                }
                MainEntityType ref = EntityMetadataCache.getDataEntityType(refKey);
                Schema.ensure(ref);
                String on = "#." + ref.getPrimaryKey().getAlias() + " = " + alias + "." + p.getAlias();
                alias = join(alias + "." + p.getAlias(), ref.getAlias(), "r", on);
                cur = ref;
            }
            if (p instanceof EntryProp) {
                // 选分录标识即取分录主键
                return new Col(alias + "." + cur.getPrimaryKey().getAlias(), Long.class);
            }
            if (p == null || p.isDbIgnore()) {
                return null;
            }
            return new Col(alias + "." + p.getAlias(), valueType(p));
        }
    }

    /** 分录字段可不带分录标识（字段标识在实体内唯一）：补上各级分录标识。 */
    private static String entryPathOf(MainEntityType main, String path) {
        String first = path.split("\\.")[0];
        if (main.getProperties().containsKey(first) || first.toLowerCase().endsWith("_id")
            && main.getProperties().containsKey(first.substring(0, first.length() - 3))) {
            return path;
        }
        for (EntityType et : main.getAllEntities().values()) {
            if (et != main && et.getProperties().containsKey(first)) {
                for (IDataEntityType t = et; t != main && t != null; t = t.getParent()) {
                    path = t.getName() + "." + path;
                }
                return path;
            }
        }
        return path;
    }

    private static Class<?> valueType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            String ref = ((BasedataProp) p).getBaseEntityId();
            return EntityMetadataCache.exists(ref)
                ? EntityMetadataCache.getDataEntityType(ref).getPrimaryKey().getPropertyType() : Long.class;
        }
        Class<?> t = p.getPropertyType();
        return p instanceof MulBasedataProp || t == ILocaleString.class ? String.class : t;
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Schema.ensureAll();
        Schema.ensure(type);
        if (type.getAlias().isEmpty()) {
            throw new KDException(String.format("实体%s没有数据表", entity));
        }
        return type;
    }

    public static Result query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        From from = new From(type);
        Result result = new Result();
        List<String> cols = new ArrayList<>(16);
        for (String item : select.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] parts = item.trim().split("(?i)\\s+(as\\s+)?");
            Col c = from.resolve(parts[0]);
            if (c == null) {
                throw new KDException(String.format("实体%s中不存在字段%s", entity, parts[0].trim()));
            }
            result.names.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
            result.types.add(c.type);
            cols.add(c.sql);
        }
        boolean selectEntry = from.entryJoined;
        List<Object> params = new ArrayList<>(16);
        String where = where(from, filters, params);
        List<String> orders = new ArrayList<>(4);
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] parts = item.trim().split("\\s+");
            Col c = from.resolve(parts[0]);
            if (c == null) {
                throw new KDException(String.format("实体%s中不存在排序字段%s", entity, parts[0]));
            }
            orders.add(c.sql + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : ""));
        }
        boolean distinct = !selectEntry && from.entryJoined;
        List<String> selected = new ArrayList<>(cols);
        if (distinct) {
            selected.add("t0." + type.getPrimaryKey().getAlias());
            orders.forEach(o -> selected.add(o.replace(" desc", "")));
        }
        StringBuilder sql = new StringBuilder("select ").append(distinct ? "distinct " : "");
        for (int i = 0; i < selected.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(selected.get(i)).append(" c").append(i);
        }
        sql.append(" from ").append(type.getAlias()).append(" t0").append(from.joins).append(where);
        if (!orders.isEmpty()) {
            sql.append(" order by ").append(String.join(", ", orders));
        }
        if (top > 0) {
            sql.append(" fetch first ").append(top).append(" rows only");
        }
        for (Row row : H2.query(sql.toString(), params.toArray())) {
            Object[] values = new Object[cols.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = ObjectConverter.convert(row.get(i), result.types.get(i));
            }
            result.rows.add(values);
        }
        return result;
    }

    private static String where(From from, QFilter[] filters, List<Object> params) {
        List<String> conds = new ArrayList<>(4);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                conds.add("(" + f.toSql(path -> {
                    Col c = from.resolve(path);
                    return c == null ? null : c.sql;
                }, params) + ")");
            }
        }
        return conds.isEmpty() ? "" : " where " + String.join(" and ", conds);
    }

    public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>(16);
        for (Object[] row : query(entity, "id", filters, orderBy, top).rows) {
            ids.add(row[0]);
        }
        return ids;
    }

    private static String key(Object pk) {
        return pk instanceof Number ? String.valueOf(((Number) pk).longValue()) : String.valueOf(pk);
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** 按主键读取完整的实体（含各级分录），按所给主键的顺序，不存在的略过。 */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> pks) {
        type(type.getName());
        List<DynamicObject> result = new ArrayList<>(pks.size());
        if (pks.isEmpty()) {
            return result;
        }
        Map<String, DynamicObject> heads = read(type, type.getPrimaryKey().getAlias(), pks, null);
        for (Object pk : pks) {
            DynamicObject o = heads.get(key(pk));
            if (o != null) {
                result.add(o);
            }
        }
        return result;
    }

    private static Map<String, DynamicObject> read(EntityType type, String byCol, Collection<?> values, EntryProp into) {
        Map<String, DynamicObject> objs = new LinkedHashMap<>(16);
        String sql = "select * from " + type.getAlias() + " where " + byCol + " in (" + marks(values.size()) + ")"
            + (into == null ? "" : " order by fseq");
        Map<String, DynamicObject> parents = new HashMap<>(16);
        if (into != null) {
            values.forEach(v -> parents.put(key(((DynamicObject) v).getPkValue()), (DynamicObject) v));
            values = new ArrayList<>(parents.keySet());
        }
        for (Row row : H2.query(sql, values.toArray())) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                // A multi-select base data field is kept here as one column of comma-joined ids
                // and split back into fbasedataid rows on read, whereas the platform keeps such
                // values in a table of their own.
                if (p instanceof MulBasedataProp && !p.isDbIgnore()) {
                    for (String id : String.valueOf(row.get(p.getAlias())).split(",")) {
                        if (!id.trim().isEmpty()) {
                            o.getDynamicObjectCollection(p.getName()).addNew().set("fbasedataid", id.trim());
                        }
                    }
                } else if (!(p instanceof EntryProp) && !p.isDbIgnore()) {
                    o.set(p, row.get(p.getAlias()));
                }
            }
            if (into != null) {
                parents.get(key(row.get(byCol))).getDynamicObjectCollection(into.getName()).add(o);
            }
            objs.put(key(o.getPkValue()), o);
        }
        if (!objs.isEmpty()) {
            for (IDataEntityProperty p : type.getProperties()) {
                EntityType et = p instanceof EntryProp ? (EntityType) ((EntryProp) p).getItemType() : null;
                if (et != null && !et.getAlias().isEmpty()) {
                    read(et, type.getPrimaryKey().getAlias(), objs.values(), (EntryProp) p);
                }
            }
        }
        return objs;
    }

    /** 保存：补齐主键，单据头按主键合并，各级分录行删除后重写（分录序号按行序）。 */
    public static void save(DynamicObject obj) {
        MainEntityType type = type(obj.getDataEntityType().getName());
        write(type, obj, "merge into ", null, null);
    }

    private static void write(EntityType type, DynamicObject o, String verb, String link, Object linkValue) {
        IDataEntityProperty pk = type.getPrimaryKey();
        Object pkValue = o.getPkValue();
        if (pkValue == null || key(pkValue).isEmpty() || "0".equals(key(pkValue))) {
            pkValue = DB.genLongId(type.getAlias());
            o.set(pk, pkValue);
        }
        List<String> cols = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        cols.add(pk.getAlias());
        values.add(pkValue);
        if (link != null) {
            cols.add(link);
            values.add(linkValue);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p != pk && !(p instanceof EntryProp) && !p.isDbIgnore()) {
                cols.add(p.getAlias());
                values.add(dbValue(o, p));
            }
        }
        H2.update(verb + type.getAlias() + " (" + String.join(", ", cols) + ")"
            + (link == null ? " key (" + pk.getAlias() + ")" : "") + " values (" + marks(cols.size()) + ")", values.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            EntityType et = p instanceof EntryProp ? (EntityType) ((EntryProp) p).getItemType() : null;
            if (et == null || et.getAlias().isEmpty()) {
                continue;
            }
            deleteRows(et, pk.getAlias() + " = ?", new Object[] {pkValue});
            int seq = 1;
            for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                if (et.getProperties().containsKey("seq")) {
                    row.set("seq", seq++);
                }
                write(et, row, "insert into ", pk.getAlias(), pkValue);
            }
        }
    }

    private static Object dbValue(DynamicObject o, IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            List<String> ids = new ArrayList<>(16);
            o.getDynamicObjectCollection(p.getName()).forEach(r -> ids.add(String.valueOf(r.get("fbasedataid_id"))));
            return String.join(",", ids);
        }
        if (p instanceof BasedataProp) {
            Object id = o.get(p.getName() + "_id");
            return id != null ? id : valueType(p) == String.class ? "" : 0L;
        }
        Object v = o.get(p);
        // Only the getLocaleValue text goes into the single column here, so no other language is
        // kept, whereas the platform stores multilingual fields in a separate language table.
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null && p instanceof DynamicSimpleProperty ? ((DynamicSimpleProperty) p).getDefaultValue() : v;
    }

    private static void deleteRows(EntityType type, String where, Object[] params) {
        for (IDataEntityProperty p : type.getProperties()) {
            EntityType et = p instanceof EntryProp ? (EntityType) ((EntryProp) p).getItemType() : null;
            if (et != null && !et.getAlias().isEmpty()) {
                String pk = type.getPrimaryKey().getAlias();
                deleteRows(et, pk + " in (select " + pk + " from " + type.getAlias() + " where " + where + ")", params);
            }
        }
        H2.update("delete from " + type.getAlias() + " where " + where, params);
    }

    /** 按主键删除实体及其各级分录，返回删除的实体数。 */
    public static int delete(MainEntityType type, List<Object> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        String where = type.getPrimaryKey().getAlias() + " in (" + marks(pks.size()) + ")";
        int n = ((Number) H2.query("select count(*) from " + type.getAlias() + " where " + where, pks.toArray())
            .next().get(0)).intValue();
        deleteRows(type, where, pks.toArray());
        return n;
    }
}
