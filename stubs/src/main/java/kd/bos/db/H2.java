/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the one in-memory H2 database that stands in for every
 * route's database: connections (the transaction's one, else an auto-commit one per thread) and plain statement
 * execution (';'-separated statements, '?' parameters; booleans are stored as '1'/'0'; decimals are read without
 * trailing zeros).
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

/**
 * One named in-memory database is kept alive by DB_CLOSE_DELAY=-1, so every connection sees the
 * same data until the JVM exits. current() prefers the open transaction's connection from TX, else
 * reuses a per-thread auto-commit connection, reopening it if closed. update splits the text on
 * semicolons outside single quotes and hands each statement its own run of '?' parameters in
 * order; batch calls update once per parameter array. query runs only the first statement and
 * binds every parameter to it, mapping JDBC column types to DataType and turning timestamps into
 * java.util.Date and CLOBs into String.
 */
public class H2 {

    private static final String URL = "jdbc:h2:mem:cosmic;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;"
        + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;LOCK_TIMEOUT=10000";

    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();

    public static Connection newConnection(boolean autoCommit) {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(autoCommit);
            return c;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    /** 当前事务的连接，不在事务中时为本线程的自动提交连接。 */
    public static Connection current() {
        Connection c = TX.currentConnection();
        if (c != null) {
            return c;
        }
        c = AUTO.get();
        try {
            if (c == null || c.isClosed()) {
                c = newConnection(true);
                AUTO.set(c);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
        return c;
    }

    /** 执行一条或多条（以 ; 分隔）语句，参数依 ? 的顺序分给各语句，返回影响的行数。 */
    public static int update(String sql, Object[] params) {
        int count = 0;
        int used = 0;
        for (String stmt : split(sql)) {
            int n = (int) stmt.chars().filter(ch -> ch == '?').count();
            try (PreparedStatement ps = current().prepareStatement(stmt)) {
                bind(ps, params, used, n);
                count += ps.executeUpdate();
            } catch (SQLException e) {
                throw new KDException(e.getMessage() + " SQL: " + stmt);
            }
            used += n;
        }
        return count;
    }

    public static int[] batch(String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(sql, paramsList.get(i));
        }
        return counts;
    }

    public static DataSet query(String sql, Object[] params) {
        try (PreparedStatement ps = current().prepareStatement(split(sql).get(0))) {
            bind(ps, params, 0, params == null ? 0 : params.length);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1), dataType(md.getColumnType(i + 1)));
                }
                List<Object[]> rows = new ArrayList<>(16);
                while (rs.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        row[i] = value(rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return new ListDataSet(new RowMeta(fields), rows);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " SQL: " + sql);
        }
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        return v;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return DataType.BigDecimalType;
            case Types.TIMESTAMP:
            case Types.DATE:
                return DataType.DateType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    private static void bind(PreparedStatement ps, Object[] params, int from, int n) throws SQLException {
        for (int i = 0; i < n; i++) {
            Object v = params[from + i];
            if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Character || v instanceof Enum) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    private static List<String> split(String sql) {
        List<String> stmts = new ArrayList<>(4);
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                stmts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        stmts.add(cur.toString());
        stmts.removeIf(s -> s.trim().isEmpty());
        return stmts;
    }
}
