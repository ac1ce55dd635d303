/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): evaluates an expression, taking variables from the context
 * (a variable the context has no value for is null) and functions from the function library.
 */
package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;

public class CalcExprParser {

    public static Object getExpressionValue(String expr, ExpressionContext ctx, FunctionManage funcLib) {
        FormulaEngine.Formula formula = FormulaEngine.parse(expr);
        List<UDFunction> funcs = new ArrayList<>();
        if (funcLib != null) {
            for (String name : formula.getFuncs()) {
                Object f = funcLib.getFuncMap().get(name);
                if (f instanceof BOSUDFunction) {
                    funcs.add(((BOSUDFunction) f).getInstance(ctx));
                }
            }
        }
        return formula.eval(name -> {
            OutValue<Object> out = new OutValue<>();
            return Boolean.TRUE.equals(ctx.tryGetValue(name, out)) ? out.get() : null;
        }, funcs.toArray(new UDFunction[0]));
    }
}
