/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the comparison operators of QFilter.
 */
package kd.bos.orm.query;

/**
 * Only = and in are defined here; the platform's QCP has more operators, such as like.
 */
public class QCP {

    public static final String equals = "=";

    public static final String in = "in";
}
