/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a property holding a referenced data entity.
 */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
