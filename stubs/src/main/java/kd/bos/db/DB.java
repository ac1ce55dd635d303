/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): runs the code's own SQL on the stand-in's H2 database (all
 * routes share it), after the tables of every entity's metadata have been created; ids come from one sequence.
 */
package kd.bos.db;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.Schema;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(1_800_000_000_000_000_000L);

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        Schema.ensureAll();
        return H2.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Schema.ensureAll();
        return H2.batch(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Schema.ensureAll();
        return H2.query(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }
}
