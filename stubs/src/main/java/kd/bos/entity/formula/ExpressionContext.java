/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): supplies the values of an expression's variables.
 */
package kd.bos.entity.formula;

public interface ExpressionContext {

    Boolean tryGetValue(String varName, OutValue<Object> outValue);
}
