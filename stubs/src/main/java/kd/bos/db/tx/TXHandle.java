/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): one scope of TX. The scope that began a transaction owns
 * its H2 connection: closing it commits (or rolls back once markRollback was called in it or a joined scope) and
 * then tells the commit listeners.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    final TXHandle owner;

    Connection connection;

    private boolean rollback;

    final List<CommitListener> listeners = new ArrayList<>(4);

    private boolean closed;

    TXHandle(TXHandle owner, Connection connection) {
        this.owner = owner == null && connection != null ? this : owner;
        this.connection = connection;
    }

    public void markRollback() {
        if (owner != null) {
            owner.rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner != this) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
        for (CommitListener l : listeners) {
            if (rollback) {
                l.onRollbacked();
            } else {
                l.onCommitted();
            }
            l.onEnded(rollback);
        }
    }
}
