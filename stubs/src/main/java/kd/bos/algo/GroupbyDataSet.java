/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a group-by on a DataSet with its aggregates; finish() gives
 * the group fields followed by the aggregates (a sum keeps its field's name).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectConverter;

public class GroupbyDataSet {

    private final ListDataSet source;

    private final String[] groupFields;

    private final List<String> sums = new ArrayList<>(4);

    GroupbyDataSet(ListDataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int g = groupFields.length;
        List<Field> fields = new ArrayList<>(16);
        int[] idx = new int[g + sums.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = meta.getFieldIndex(i < g ? groupFields[i] : sums.get(i - g));
            fields.add(meta.getField(idx[i]));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>(16);
        for (Object[] r : source.rows()) {
            List<Object> key = new ArrayList<>(g);
            for (int i = 0; i < g; i++) {
                key.add(ListDataSet.key(r[idx[i]]));
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[fields.size()];
                for (int i = 0; i < g; i++) {
                    acc[i] = r[idx[i]];
                }
                Arrays.fill(acc, g, idx.length, BigDecimal.ZERO);
                groups.put(key, acc);
            }
            for (int i = g; i < idx.length; i++) {
                Object v = r[idx[i]];
                if (v != null) {
                    acc[i] = ((BigDecimal) acc[i]).add((BigDecimal) ObjectConverter.convert(v, BigDecimal.class));
                }
            }
        }
        for (Object[] acc : groups.values()) {
            for (int i = g; i < idx.length; i++) {
                acc[i] = ObjectConverter.convert(acc[i], fields.get(i).getDataType().getJavaType());
            }
        }
        return new ListDataSet(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
    }
}
