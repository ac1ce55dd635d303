/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a filter "property op value" on an entity, with nested
 * filters joined by and/or (each applied to all that precedes it). and/or add to this filter and return it. The
 * ORM turns it into SQL; toString() gives it as formula text; toSerializedString() is Java serialisation in Base64.
 */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final Object[] exprParams;

    private final List<QFilterNest> nests = new ArrayList<>(4);

    public QFilter(String property, String cp, Object value) {
        this(property, cp, normalize(value), null);
    }

    private QFilter(String property, String cp, Object value, Object[] exprParams) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
        this.exprParams = exprParams;
    }

    /** 表达式过滤，如 "1 != 1"、"qty > ?"。 */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, null, null, params == null ? new Object[0] : params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>(((Collection<?>) v).size());
            ((Collection<?>) v).forEach(o -> list.add(normalize(o)));
            return list;
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>(16);
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(normalize(java.lang.reflect.Array.get(v, i)));
            }
            return list;
        }
        return v instanceof Character ? v.toString() : v;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpress() {
        return exprParams != null;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** 本过滤条件（不含嵌套条件）用到的属性。 */
    public String[] getProperties() {
        return isExpress() ? new String[0] : new String[] {property};
    }

    public List<QFilterNest> getNests(boolean recursion) {
        List<QFilterNest> all = new ArrayList<>(nests);
        if (recursion) {
            for (QFilterNest n : nests) {
                all.addAll(n.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** 生成 SQL 条件；column 把属性路径换成列表达式（表达式过滤中认不出的词原样保留）。 */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = ownSql(column, params);
        for (QFilterNest n : nests) {
            sql = "(" + sql + ") " + n.getOp() + " (" + n.getFilter().toSql(column, params) + ")";
        }
        return sql;
    }

    private String ownSql(Function<String, String> column, List<Object> params) {
        if (isExpress()) {
            params.addAll(Arrays.asList(exprParams));
            StringBuilder sb = new StringBuilder();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("'[^']*'|[A-Za-z_][\\w.]*|[^'A-Za-z_]+").matcher(property);
            while (m.find()) {
                String t = m.group();
                String col = Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' ? column.apply(t) : null;
                sb.append(col == null ? t : col);
            }
            return sb.toString();
        }
        String col = property.trim().matches("-?\\d+") ? property.trim() : column.apply(property.trim());
        if (col == null) {
            throw new KDException("过滤条件的属性不存在：" + property);
        }
        switch (cp) {
            case "is null":
            case "is not null":
                return col + " " + cp;
            case "in":
            case "not in":
                Collection<?> list = value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
                if (list.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                params.addAll(list);
                return col + " " + cp + " (" + String.join(",", java.util.Collections.nCopies(list.size(), "?")) + ")";
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    return col + ("=".equals(cp) ? " is null" : " is not null");
                }
                params.add(value);
                return col + " " + cp + " ?";
            default:
                params.add(value);
                return col + " " + cp + " ?";
        }
    }

    /** 公式文本，如 billentry.id in (1,2) 、 billno = 'A'。 */
    @Override
    public String toString() {
        String text = isExpress() ? property : ownText();
        for (QFilterNest n : nests) {
            text = "(" + text + ") " + n.getOp() + " (" + n.getFilter() + ")";
        }
        return text;
    }

    private String ownText() {
        if (cp.startsWith("is ")) {
            return property + " " + cp;
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>(16);
            ((Collection<?>) value).forEach(v -> items.add(literal(v)));
            return property + " " + cp + " (" + String.join(",", items) + ")";
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object v) {
        if (v instanceof String) {
            return "'" + ((String) v).replace("'", "''") + "'";
        }
        if (v instanceof Date) {
            String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return "to_date('" + d + "','yyyy-MM-dd HH:mm:ss')";
        }
        return String.valueOf(v);
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
