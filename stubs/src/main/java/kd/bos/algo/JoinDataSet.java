/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a join of two DataSets on equal fields; finish() gives the
 * selected left fields followed by the selected right fields (right ones null for unmatched rows of a left join).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final ListDataSet left;

    private final ListDataSet right;

    private final JoinType type;

    private final List<String[]> on = new ArrayList<>(2);

    private String[] leftFields;

    private String[] rightFields;

    JoinDataSet(ListDataSet left, ListDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] lf = leftFields == null ? lm.getFieldNames() : leftFields;
        String[] rf = rightFields == null ? rm.getFieldNames() : rightFields;
        Field[] fields = new Field[lf.length + rf.length];
        int[] li = new int[lf.length];
        int[] ri = new int[rf.length];
        for (int i = 0; i < lf.length; i++) {
            li[i] = lm.getFieldIndex(lf[i]);
            fields[i] = lm.getField(li[i]);
        }
        for (int i = 0; i < rf.length; i++) {
            ri[i] = rm.getFieldIndex(rf[i]);
            fields[lf.length + i] = rm.getField(ri[i]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>(16);
        for (Object[] r : right.rows()) {
            index.computeIfAbsent(key(r, rm, 1), k -> new ArrayList<>(4)).add(r);
        }
        List<Object[]> result = new ArrayList<>(16);
        for (Object[] l : left.rows()) {
            List<Object[]> matches = index.getOrDefault(key(l, lm, 0), new ArrayList<>(0));
            if (matches.isEmpty() && type == JoinType.LEFT) {
                matches = new ArrayList<>(1);
                matches.add(null);
            }
            for (Object[] r : matches) {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < li.length; i++) {
                    v[i] = l[li[i]];
                }
                for (int i = 0; i < ri.length; i++) {
                    v[li.length + i] = r == null ? null : r[ri[i]];
                }
                result.add(v);
            }
        }
        return new ListDataSet(new RowMeta(fields), result);
    }

    private List<Object> key(Object[] row, RowMeta meta, int side) {
        List<Object> key = new ArrayList<>(on.size());
        for (String[] pair : on) {
            key.add(ListDataSet.key(row[meta.getFieldIndex(pair[side])]));
        }
        return key;
    }
}
