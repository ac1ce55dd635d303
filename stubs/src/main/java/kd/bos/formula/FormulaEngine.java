/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a small evaluator for the expression texts the code builds and
 * the configurations hold. Grammar: or/and/not (also || && !), comparisons = == != <> > >= < <=, [not] in (list),
 * [not] like 'pattern' (% and _), is [not] null, + - * / %, unary minus, parentheses, numbers, 'text' or "text",
 * true/false/null, variables (dotted names allowed, e.g. billentry.qty) and functions: to_date(text[, format]),
 * if/iif(cond, a, b), abs, round(x[, scale]), max, min, isnull(x, default), len, plus user-defined functions.
 * Numbers compute as BigDecimal; a data entity compares by its primary key; null counts as 0 in arithmetic.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {

    private static final Map<String, Formula> PARSED = new ConcurrentHashMap<>();

    public static Object execExcelFormula(String expr, Map<String, Object> vars) {
        return execExcelFormula(expr, vars, null);
    }

    public static Object execExcelFormula(String expr, Map<String, Object> vars, UDFunction[] funcs) {
        return parse(expr).eval(vars::get, funcs);
    }

    public static String[] extractVariables(String expr) {
        return parse(expr).getVars().toArray(new String[0]);
    }

    /** 解析表达式（按文本缓存，最多缓存 10000 个） */
    public static Formula parse(String expr) {
        Formula f = PARSED.get(expr);
        if (f == null) {
            f = new Formula(expr);
            if (PARSED.size() < 10000) {
                PARSED.put(expr, f);
            }
        }
        return f;
    }

    /** 解析后的表达式：变量、函数和求值 */
    public static final class Formula {

        private final String text;

        private final List<String> tokens = new ArrayList<>();

        private final Set<String> vars = new LinkedHashSet<>();

        private final Set<String> funcs = new LinkedHashSet<>();

        private final Node root;

        private int pos;

        Formula(String text) {
            this.text = text;
            tokenize(text);
            root = parseOr();
            if (pos < tokens.size()) {
                throw error("unexpected '" + tokens.get(pos) + "'");
            }
        }

        public Set<String> getVars() {
            return vars;
        }

        public Set<String> getFuncs() {
            return funcs;
        }

        public Object eval(Function<String, Object> varValues, UDFunction[] udfs) {
            return root.eval(new Scope(varValues, udfs));
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("formula \"" + text + "\": " + msg);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder b = new StringBuilder("'");
                    int j = i + 1;
                    for (; j < s.length(); j++) {
                        if (s.charAt(j) == c) {
                            if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                                j++;
                            } else {
                                break;
                            }
                        }
                        b.append(s.charAt(j));
                    }
                    if (j >= s.length()) {
                        throw error("unclosed text");
                    }
                    tokens.add(b.toString());
                    i = j + 1;
                } else if (Character.isDigit(c) || c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add("#" + s.substring(i, j));
                    i = j < s.length() && (s.charAt(j) == 'L' || s.charAt(j) == 'l') ? j + 1 : j;
                } else if (Character.isJavaIdentifierStart(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isJavaIdentifierPart(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if (two.equals(">=") || two.equals("<=") || two.equals("<>") || two.equals("!=") || two.equals("==")
                            || two.equals("&&") || two.equals("||")) {
                        tokens.add(two);
                        i += 2;
                    } else if ("()+-*/%,=<>!".indexOf(c) >= 0) {
                        tokens.add(String.valueOf(c));
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "'");
                    }
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String... words) {
            if (pos + words.length > tokens.size()) {
                return false;
            }
            for (int k = 0; k < words.length; k++) {
                if (!tokens.get(pos + k).equalsIgnoreCase(words[k])) {
                    return false;
                }
            }
            pos += words.length;
            return true;
        }

        private void expect(String t) {
            if (!accept(t)) {
                throw error("expected '" + t + "' at '" + peek() + "'");
            }
        }

        private Node parseOr() {
            Node left = parseAnd();
            while (accept("or") || accept("||")) {
                Node l = left;
                Node r = parseAnd();
                left = s -> truth(l.eval(s)) || truth(r.eval(s));
            }
            return left;
        }

        private Node parseAnd() {
            Node left = parseNot();
            while (accept("and") || accept("&&")) {
                Node l = left;
                Node r = parseNot();
                left = s -> truth(l.eval(s)) && truth(r.eval(s));
            }
            return left;
        }

        private Node parseNot() {
            if (accept("not") || accept("!")) {
                Node n = parseNot();
                return s -> !truth(n.eval(s));
            }
            return parseCompare();
        }

        private Node parseCompare() {
            Node left = parseAdd();
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return s -> isNull(left.eval(s)) != not;
            }
            boolean not = accept("not");
            if (accept("in")) {
                expect("(");
                List<Node> items = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        items.add(parseAdd());
                    } while (accept(","));
                    expect(")");
                }
                return s -> {
                    Object v = left.eval(s);
                    boolean found = false;
                    for (Node item : items) {
                        Object iv = item.eval(s);
                        if (iv instanceof Collection ? ((Collection<?>) iv).stream().anyMatch(x -> equal(v, x)) : equal(v, iv)) {
                            found = true;
                            break;
                        }
                    }
                    return found != not;
                };
            }
            if (accept("like")) {
                Node pattern = parseAdd();
                return s -> {
                    Object v = left.eval(s);
                    boolean m = v != null && like(text(v), text(pattern.eval(s)));
                    return m != not;
                };
            }
            if (not) {
                throw error("expected in or like after not");
            }
            String op = peek();
            if (op.equals("=") || op.equals("==") || op.equals("!=") || op.equals("<>") || op.equals(">") || op.equals(">=")
                    || op.equals("<") || op.equals("<=")) {
                pos++;
                Node right = parseAdd();
                return s -> compare(op, left.eval(s), right.eval(s));
            }
            return left;
        }

        private Node parseAdd() {
            Node left = parseMul();
            while (peek().equals("+") || peek().equals("-")) {
                String op = tokens.get(pos++);
                Node l = left;
                Node r = parseMul();
                left = s -> {
                    Object a = l.eval(s);
                    Object b = r.eval(s);
                    if (op.equals("+") && (a instanceof String && !isNumber(a) || b instanceof String && !isNumber(b))) {
                        return (a == null ? "" : text(a)) + (b == null ? "" : text(b));
                    }
                    return op.equals("+") ? num(a).add(num(b)) : num(a).subtract(num(b));
                };
            }
            return left;
        }

        private Node parseMul() {
            Node left = parseUnary();
            while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
                String op = tokens.get(pos++);
                Node l = left;
                Node r = parseUnary();
                left = s -> {
                    BigDecimal a = num(l.eval(s));
                    BigDecimal b = num(r.eval(s));
                    if (op.equals("*")) {
                        return a.multiply(b);
                    }
                    if (b.signum() == 0) {
                        throw error("division by zero");
                    }
                    return op.equals("/") ? a.divide(b, MathContext.DECIMAL128) : a.remainder(b);
                };
            }
            return left;
        }

        private Node parseUnary() {
            if (accept("-")) {
                Node n = parseUnary();
                return s -> num(n.eval(s)).negate();
            }
            if (accept("+")) {
                return parseUnary();
            }
            return parsePrimary();
        }

        private Node parsePrimary() {
            if (pos >= tokens.size()) {
                throw error("unexpected end");
            }
            String t = tokens.get(pos++);
            if (t.equals("(")) {
                Node n = parseOr();
                expect(")");
                return n;
            }
            if (t.startsWith("'")) {
                String v = t.substring(1);
                return s -> v;
            }
            if (t.startsWith("#")) {
                BigDecimal v = new BigDecimal(t.substring(1));
                return s -> v;
            }
            if (!Character.isJavaIdentifierStart(t.charAt(0))) {
                throw error("unexpected '" + t + "'");
            }
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("false")) {
                Boolean v = Boolean.valueOf(lower);
                return s -> v;
            }
            if (lower.equals("null")) {
                return s -> null;
            }
            if (accept("(")) {
                List<Node> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(parseOr());
                    } while (accept(","));
                    expect(")");
                }
                funcs.add(t);
                return function(t, args);
            }
            vars.add(t);
            return s -> s.var(t);
        }

        private Node function(String name, List<Node> args) {
            String f = name.toLowerCase(Locale.ROOT);
            return s -> {
                if ((f.equals("if") || f.equals("iif")) && args.size() == 3) {
                    return truth(args.get(0).eval(s)) ? args.get(1).eval(s) : args.get(2).eval(s);
                }
                Object[] a = new Object[args.size()];
                for (int k = 0; k < a.length; k++) {
                    a[k] = args.get(k).eval(s);
                }
                UDFunction udf = s.udf(name);
                if (udf != null) {
                    return udf.call(a);
                }
                switch (f) {
                    case "to_date":
                        return toDate(text(a[0]), a.length > 1 ? text(a[1]) : "yyyy-MM-dd HH:mm:ss");
                    case "abs":
                        return num(a[0]).abs();
                    case "round":
                        return num(a[0]).setScale(a.length > 1 ? num(a[1]).intValue() : 0, RoundingMode.HALF_UP);
                    case "max":
                    case "min":
                        BigDecimal r = null;
                        for (Object o : a) {
                            BigDecimal v = num(o);
                            r = r == null || (f.equals("max") ? v.compareTo(r) > 0 : v.compareTo(r) < 0) ? v : r;
                        }
                        return r;
                    case "isnull":
                        return isNull(a[0]) ? a[1] : a[0];
                    case "len":
                        return BigDecimal.valueOf(a[0] == null ? 0 : text(a[0]).length());
                    default:
                        throw error("unknown function " + name);
                }
            };
        }
    }

    private interface Node {
        Object eval(Scope s);
    }

    private static final class Scope {

        private final Function<String, Object> vars;

        private final UDFunction[] udfs;

        Scope(Function<String, Object> vars, UDFunction[] udfs) {
            this.vars = vars;
            this.udfs = udfs;
        }

        Object var(String name) {
            return vars.apply(name);
        }

        UDFunction udf(String name) {
            if (udfs != null) {
                for (UDFunction f : udfs) {
                    if (f != null && name.equalsIgnoreCase(f.getName())) {
                        return f;
                    }
                }
            }
            return null;
        }
    }

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        if (v instanceof Number || isNumber(v)) {
            return num(v).signum() != 0;
        }
        return Boolean.parseBoolean(text(v));
    }

    private static boolean isNull(Object v) {
        return v == null || v instanceof String && ((String) v).isEmpty();
    }

    private static Object plain(Object v) {
        return v instanceof DataEntityBase ? ((DataEntityBase) v).getPkValue() : v;
    }

    private static boolean isNumber(Object v) {
        v = plain(v);
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private static BigDecimal num(Object v) {
        v = plain(v);
        if (v == null || v instanceof String && ((String) v).isBlank()) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(text(v).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + v);
        }
    }

    private static String text(Object v) {
        v = plain(v);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    private static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return isNull(a) && isNull(b);
        }
        if ((a instanceof Number || a instanceof Boolean) && isNumber(b) || (b instanceof Number || b instanceof Boolean) && isNumber(a)) {
            return num(a).compareTo(num(b)) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return text(a).equals(text(b));
    }

    private static boolean compare(String op, Object a, Object b) {
        switch (op) {
            case "=":
            case "==":
                return equal(a, b);
            case "!=":
            case "<>":
                return !equal(a, b);
            default:
                break;
        }
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return false;
        }
        int c;
        if (a instanceof Date && b instanceof Date) {
            c = ((Date) a).compareTo((Date) b);
        } else if (isNumber(a) && isNumber(b)) {
            c = num(a).compareTo(num(b));
        } else {
            c = text(a).compareTo(text(b));
        }
        switch (op) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    private static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    private static Date toDate(String value, String format) {
        String f = format.replaceAll("(?i)hh24", "HH").replaceAll("(?i)mi", "mm").replace("YYYY", "yyyy").replace("DD", "dd");
        try {
            return new SimpleDateFormat(f).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("to_date('" + value + "','" + format + "'): " + e.getMessage());
        }
    }
}
