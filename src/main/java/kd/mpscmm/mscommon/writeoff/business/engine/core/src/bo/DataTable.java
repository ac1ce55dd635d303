/*
 * Stores rows of bill data by primary key, keeping only the columns fixed at creation, so that the
 * distinct non-null values of one column can be read out for building query conditions.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按列组织的数据表：每行为一个单据对象（主键 → 列值），供按列取值拼接查询条件
 */
public class DataTable {

    private final List<String> columns;

    /**
     * Insertion-ordered, so column values come back in the order rows were first added.
     */
    private final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>(16);

    private DataTable(String[] columns) {
        this.columns = Arrays.asList(columns);
    }

    public static DataTable create(String[] columns) {
        return new DataTable(columns);
    }

    /**
     * 添加一行数据，只保留表的列
     *
     * @param pk 行主键，同主键覆盖
     * @param values 列值
     */
    public void addData(Long pk, Map<String, Object> values) {
        Map<String, Object> row = new LinkedHashMap<>(columns.size());
        for (String column : columns) {
            // A column missing from values is stored as null, and keys outside the column list are
            // dropped.
            row.put(column, values.get(column));
        }
        // Re-adding a pk replaces the whole row but keeps the row's original position.
        rows.put(pk, row);
    }

    /**
     * 某列全部行的不为空的取值（去重）
     */
    public Set<Object> getColumnValues(String column) {
        Set<Object> values = new LinkedHashSet<>(rows.size());
        for (Map<String, Object> row : rows.values()) {
            Object value = row.get(column);
            // Nulls are skipped, and equal values from several rows collapse to one.
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }
}
