/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the kinds of DataSet join.
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
