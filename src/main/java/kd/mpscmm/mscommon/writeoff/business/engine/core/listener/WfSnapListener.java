/*
 * Deletes the snapshots held by the given context when the transaction it is registered on ends in
 * a rollback; a committed transaction leaves them in place.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import kd.bos.db.tx.CommitListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;

public class WfSnapListener implements CommitListener {
    private WFSnapshotContext snapshotContext;

    public WfSnapListener(WFSnapshotContext snapshotContext) {
        this.snapshotContext = snapshotContext;
    }

    @Override
    public void onEnded(boolean rollbacked) {
        if (rollbacked) {
            snapshotContext.deleteSnapShoots();
        }
    }
}
