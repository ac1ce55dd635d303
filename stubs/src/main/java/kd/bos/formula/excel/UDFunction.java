/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a user-defined function of the formula engine, called by
 * name (case-insensitive) with the evaluated arguments.
 */
package kd.bos.formula.excel;

public interface UDFunction {

    String getName();

    Object call(Object... params);
}
