/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a database route key; every route goes to the one H2
 * database of the stand-in.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");

    public static final DBRoute basedata = new DBRoute("sys");

    public DBRoute(String routeKey) {
        // 路由名不区分数据库
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
