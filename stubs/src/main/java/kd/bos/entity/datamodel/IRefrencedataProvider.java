/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): fills the referenced data of loaded objects (implemented by
 * callers of BOTP conversion).
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objs, IDataEntityType dType);
}
