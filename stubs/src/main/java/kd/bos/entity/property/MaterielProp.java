/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a material field.
 */
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
