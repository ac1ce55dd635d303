/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): deletes the entities (with their entries) that match filters,
 * without running an operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(EntityMetadataCache.getDataEntityType(entityName), OrmEngine.queryIds(entityName, filters, null, -1));
    }
}
