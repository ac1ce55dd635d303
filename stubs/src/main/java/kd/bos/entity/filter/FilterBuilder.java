/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): turns a FilterCondition on an entity into a QFilter and into
 * the same condition as formula text (kd.bos.formula.FormulaEngine grammar). Rows join by their logic, "and"
 * before "or", brackets grouping; values convert to the field's type (dates, numbers, booleans, base-data ids).
 */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;

    private final FilterCondition condition;

    private IUserService userService;

    private QFilter qFilter;

    private String script;

    private List<Object> tokens;

    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(IUserService service) {
        this.userService = service;
    }

    public void buildFilter(boolean isOnlyQFilter) {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? null : condition.getFilterRow();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                SimpleFilterRow row = rows.get(i);
                brackets(row.getLeftBracket(), "(");
                tokens.add(row);
                brackets(row.getRightBracket(), ")");
                if (i < rows.size() - 1) {
                    String logic = row.getLogic() == null ? "" : row.getLogic().trim().toLowerCase(Locale.ROOT);
                    tokens.add("1".equals(logic) || "or".equals(logic) ? "or" : "and");
                }
            }
        }
        pos = 0;
        if (tokens.isEmpty()) {
            qFilter = null;
            script = "";
            return;
        }
        Object[] built = parseOr();
        if (pos != tokens.size()) {
            throw new KDException("filter condition of " + entityType.getName() + ": unbalanced brackets");
        }
        qFilter = (QFilter) built[0];
        script = isOnlyQFilter ? null : (String) built[1];
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String[] buildFilterScript() {
        if (script == null) {
            buildFilter(false);
        }
        return new String[] {script};
    }

    private void brackets(String text, String bracket) {
        if (text != null) {
            for (char c : text.toCharArray()) {
                if (String.valueOf(c).equals(bracket)) {
                    tokens.add(bracket);
                }
            }
        }
    }

    private Object[] parseOr() {
        Object[] left = parseAnd();
        while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
            pos++;
            Object[] right = parseAnd();
            left = new Object[] {((QFilter) left[0]).or((QFilter) right[0]), left[1] + " or " + right[1]};
        }
        return left;
    }

    private Object[] parseAnd() {
        Object[] left = parsePrimary();
        while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
            pos++;
            Object[] right = parsePrimary();
            left = new Object[] {((QFilter) left[0]).and((QFilter) right[0]), left[1] + " and " + right[1]};
        }
        return left;
    }

    private Object[] parsePrimary() {
        Object t = pos < tokens.size() ? tokens.get(pos++) : null;
        if ("(".equals(t)) {
            Object[] inner = parseOr();
            if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) {
                throw new KDException("filter condition of " + entityType.getName() + ": unbalanced brackets");
            }
            return new Object[] {inner[0], "(" + inner[1] + ")"};
        }
        if (!(t instanceof SimpleFilterRow)) {
            throw new KDException("filter condition of " + entityType.getName() + ": misplaced " + t);
        }
        return row((SimpleFilterRow) t);
    }

    private Object[] row(SimpleFilterRow row) {
        String field = row.getFieldName();
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
        List<Object> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue v : row.getValue()) {
                values.add(convert(field, v.getValue()));
            }
        }
        Object first = values.isEmpty() ? null : values.get(0);
        switch (cp) {
            case "is null":
            case "is not null":
                return new Object[] {new QFilter(field, cp, null), field + " " + cp};
            case "in":
            case "not in":
                List<String> items = new ArrayList<>();
                values.forEach(v -> items.add(literal(v)));
                return new Object[] {new QFilter(field, cp, values), field + " " + cp + " (" + String.join(",", items) + ")"};
            case "like":
            case "not like":
            case "llike":
            case "rlike":
                String text = first == null ? "" : first.toString();
                String pattern = ("llike".equals(cp) ? "" : "%") + text + ("rlike".equals(cp) ? "" : "%");
                String op = "not like".equals(cp) ? "not like" : "like";
                return new Object[] {new QFilter(field, op, pattern), field + " " + op + " " + literal(pattern)};
            case "currentuser":
                long user = userService.getCurrentUserId();
                return new Object[] {new QFilter(field, "=", user), field + " = " + user};
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                return new Object[] {new QFilter(field, cp, first), field + " " + cp + " " + literal(first)};
            default:
                throw new KDException("filter condition of " + entityType.getName() + ": unknown compare type " + cp);
        }
    }

    private Object convert(String field, Object raw) {
        if (!(raw instanceof String)) {
            return raw;
        }
        String text = ((String) raw).trim();
        Class<?> type = fieldType(field);
        try {
            if (type == Date.class) {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            }
            if (type == Boolean.class) {
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(text);
            }
            if (type == Long.class || type == Integer.class) {
                return Long.valueOf(text);
            }
        } catch (ParseException | NumberFormatException e) {
            throw new KDException("filter value '" + text + "' does not fit field " + field + " of " + entityType.getName());
        }
        return text;
    }

    /** 字段的值类型：基础资料本身取id(Long)，基础资料的属性按文本 */
    private Class<?> fieldType(String field) {
        String[] parts = field.split("\\.");
        int i = parts.length > 1 && entityType.getAllEntities().containsKey(parts[0]) ? 1 : 0;
        IDataEntityProperty prop = entityType.findProperty(parts[i]);
        if (prop == null) {
            throw new KDException("filter field " + field + " not in " + entityType.getName());
        }
        if (prop instanceof BasedataProp) {
            return i == parts.length - 1 || "id".equals(parts[parts.length - 1]) ? Long.class : String.class;
        }
        return prop.getPropertyType();
    }

    private static String literal(Object v) {
        if (v instanceof String) {
            return "'" + ((String) v).replace("'", "''") + "'";
        }
        if (v instanceof Date) {
            return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "','yyyy-MM-dd HH:mm:ss')";
        }
        return String.valueOf(v);
    }
}
