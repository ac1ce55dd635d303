/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the filter columns of an entity (head and entry fields) for
 * a filter grid.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean isMainOrgField) {
        List<Map<String, Object>> cols = new ArrayList<>(16);
        for (EntityType type : entityType.getAllEntities().values()) {
            String prefix = type == entityType ? "" : type.getName() + ".";
            for (IDataEntityProperty p : type.getFields().values()) {
                Map<String, Object> col = new HashMap<>(8);
                col.put("fieldName", prefix + p.getName());
                col.put("fieldCaption", p.getDisplayName().toString());
                col.put("type", p.getClass().getSimpleName());
                cols.add(col);
            }
        }
        return cols;
    }
}
