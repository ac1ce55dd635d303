/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an item-class (typed base-data) field.
 */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
