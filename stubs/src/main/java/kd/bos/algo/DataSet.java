/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a result set of rows held in memory; it is its own
 * iterator (one pass), copy() gives a fresh pass.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet copy();

    DataSet select(String fields);

    DataSet union(DataSet other);

    GroupbyDataSet groupBy(String[] groupFields);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    @Override
    void close();
}
