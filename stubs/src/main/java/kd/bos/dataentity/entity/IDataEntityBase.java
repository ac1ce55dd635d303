/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a data entity with a primary key and a type.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataEntityBase {

    Object getPkValue();

    IDataEntityType getDataEntityType();
}
