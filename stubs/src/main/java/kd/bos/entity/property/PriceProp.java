/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a price field (a decimal).
 */
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
