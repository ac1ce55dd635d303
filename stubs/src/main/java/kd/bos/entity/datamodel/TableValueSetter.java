/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): column values for a batch of new entry rows
 * (AbstractFormDataModel.batchCreateNewEntryRow).
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    /** 给字段追加各行的值。 */
    public void addField(String field, Object... values) {
        Collections.addAll(columns.computeIfAbsent(field, k -> new ArrayList<>()), values);
    }

    public int getCount() {
        int n = 0;
        for (List<Object> col : columns.values()) {
            n = Math.max(n, col.size());
        }
        return n;
    }

    public Map<String, List<Object>> getColumns() {
        return columns;
    }
}
