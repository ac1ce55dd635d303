/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a property of a data entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getTableGroup();

    Class<?> getPropertyType();

    Object getValueFast(Object dataEntity);

    boolean isDbIgnore();
}
