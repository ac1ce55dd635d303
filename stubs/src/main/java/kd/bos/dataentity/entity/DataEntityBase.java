/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): base class of data entities.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements IDataEntityBase {

    @Override
    public abstract Object getPkValue();
}
