/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a flex (auxiliary dimension) field.
 */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
