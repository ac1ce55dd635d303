/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the in-memory DataSet: a RowMeta and a list of value arrays.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ListDataSet implements DataSet {

    private final RowMeta meta;

    private final List<Object[]> rows;

    private int pos;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    List<Object[]> rows() {
        return rows;
    }

    Row row(Object[] values) {
        return new Row() {
            @Override
            public Object get(int index) {
                return values[index];
            }

            @Override
            public Object get(String field) {
                return values[meta.getFieldIndex(field)];
            }

            @Override
            public String toString() {
                return java.util.Arrays.toString(values);
            }
        };
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return row(rows.get(pos++));
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, rows);
    }

    /** 字段列表："a, b as c"。 */
    @Override
    public DataSet select(String fields) {
        String[] items = fields.split(",");
        Field[] out = new Field[items.length];
        int[] idx = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("(?i)\\s+as\\s+");
            idx[i] = meta.getFieldIndex(parts[0]);
            out[i] = new Field(parts.length > 1 ? parts[1].trim() : parts[0].trim(), meta.getField(idx[i]).getDataType());
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                v[i] = r[idx[i]];
            }
            result.add(v);
        }
        return new ListDataSet(new RowMeta(out), result);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(((ListDataSet) other).rows);
        return new ListDataSet(meta, all);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, (ListDataSet) other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public void close() {
        // Closing here only moves the cursor to the end so that hasNext turns false. The
        // platform's DataSet close instead frees the resources the data set holds.
        pos = rows.size();
    }

    /** 比较用的键：数值按数值相等。 */
    static Object key(Object v) {
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v;
    }
}
