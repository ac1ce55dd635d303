/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the bill status field.
 */
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
