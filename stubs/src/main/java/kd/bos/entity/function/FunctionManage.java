/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the library of platform expression functions by name. Its map
 * holds the functions put into it; the built-in ones (to_date, if, round ...) are part of the
 * evaluator (kd.bos.formula.FormulaEngine).
 */
package kd.bos.entity.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    private final Map<String, Object> funcMap = new ConcurrentHashMap<>();

    public static FunctionManage get() {
        return INSTANCE;
    }

    public Map<String, Object> getFuncMap() {
        return funcMap;
    }
}
