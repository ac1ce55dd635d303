/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a platform function of the expression library; getInstance
 * binds it to the variables of an expression context.
 */
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.formula.excel.UDFunction;

public interface BOSUDFunction extends UDFunction {

    BOSUDFunction getInstance(ExpressionContext ctx);
}
