/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): reads field values relative to a row of a bill: a key of the
 * row's own entity ("qty" or "billentry.qty") is read from the row, other keys from its parent rows up to the
 * head; dotted keys go on into referenced data ("unit.precision").
 */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

public class RowDataModel {

    private final String entityKey;

    private final MainEntityType entityType;

    private DynamicObject rowContext;

    public RowDataModel(String entityKey, MainEntityType entityType) {
        this.entityKey = entityKey;
        this.entityType = entityType;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    public Object getValue(String varName) {
        if (varName == null || varName.isEmpty() || rowContext == null) {
            return null;
        }
        for (Object o = rowContext; o instanceof DynamicObject; o = ((DynamicObject) o).getParent()) {
            DynamicObject row = (DynamicObject) o;
            String prefix = row.getDataEntityType().getName() + ".";
            String key = varName.startsWith(prefix) ? varName.substring(prefix.length()) : varName;
            int dot = key.indexOf('.');
            if (row.getDataEntityType().getProperty(dot > 0 ? key.substring(0, dot) : key) != null) {
                return row.get(key);
            }
        }
        throw new KDException(String.format("%s(%s) has no field %s", entityType.getName(), entityKey, varName));
    }
}
