/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a property holding a plain value.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
