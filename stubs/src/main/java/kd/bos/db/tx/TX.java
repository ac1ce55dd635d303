/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): transaction scopes of the current thread on the stand-in's
 * H2 database (requiresNew opens its own connection, required joins the current transaction, notSupported runs
 * without one).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.H2;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return push(new TXHandle(null, H2.newConnection(false)));
    }

    public static TXHandle required() {
        TXHandle top = STACK.get().peek();
        return top != null && top.owner != null ? push(new TXHandle(top.owner, null)) : requiresNew();
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, null));
    }

    public static boolean inTX() {
        TXHandle top = STACK.get().peek();
        return top != null && top.owner != null;
    }

    /** 当前事务的连接，不在事务中时为 null。 */
    public static Connection currentConnection() {
        TXHandle top = STACK.get().peek();
        return top == null || top.owner == null ? null : top.owner.connection;
    }

    /** 事务结束时通知；不在事务中时立即按已提交通知。 */
    public static void addCommitListener(CommitListener listener) {
        TXHandle top = STACK.get().peek();
        if (top != null && top.owner != null) {
            top.owner.listeners.add(listener);
        } else {
            listener.onCommitted();
            listener.onEnded(false);
        }
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }

    static void pop(TXHandle h) {
        STACK.get().remove(h);
    }
}
