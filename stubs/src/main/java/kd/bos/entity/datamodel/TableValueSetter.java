/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): column values for a batch of new entry rows
 * (AbstractFormDataModel.batchCreateNewEntryRow).
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    /** 给字段设各行的值（自第一行起）。 */
    public void addField(String field, Object... values) {
        columns.putIfAbsent(field, new ArrayList<>());
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    /** 设字段第 rowIndex 行的值。 */
    public void set(String field, Object value, int rowIndex) {
        List<Object> col = columns.computeIfAbsent(field, k -> new ArrayList<>());
        while (col.size() <= rowIndex) {
            col.add(null);
        }
        col.set(rowIndex, value);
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
