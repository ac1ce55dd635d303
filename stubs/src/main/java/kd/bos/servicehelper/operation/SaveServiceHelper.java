/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): saves entities (with entries) to the stand-in's H2 tables,
 * without running an operation; new objects and rows get their ids. update of an entry row saves its whole bill.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            OrmEngine.save(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        DynamicObject root = dataEntity;
        while (root.getParent() instanceof DynamicObject) {
            root = (DynamicObject) root.getParent();
        }
        OrmEngine.save(root);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
