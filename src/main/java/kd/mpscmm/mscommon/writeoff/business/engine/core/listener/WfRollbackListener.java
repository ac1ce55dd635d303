/*
 * Deletes bills that were saved on their own once the surrounding transaction ends in a rollback.
 * The listener holds a map from bill entity name to the ids saved under it. onEnded reads that map
 * and deletes the ids for each entity.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import java.util.List;
import java.util.Map;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 核销事务回滚时删除已单独保存的自动生成单据
 */
public class WfRollbackListener implements CommitListener {

    /** 单据实体 → 已保存的自动生成单据id **/
    private final Map<String, List<Object>> billSaveSuccess;

    /**
     * The map is kept by reference, not copied, so ids added to it after the listener is built are
     * still deleted.
     */
    public WfRollbackListener(Map<String, List<Object>> billSaveSuccess) {
        this.billSaveSuccess = billSaveSuccess;
    }

    @Override
    public void onEnded(boolean rollbacked) {
        if (!rollbacked) {
            return;
        }
        // The deletes run in a new transaction of their own, apart from the transaction that has
        // just been rolled back.
        try (TXHandle tx = TX.requiresNew()) {
            for (Map.Entry<String, List<Object>> entry : billSaveSuccess.entrySet()) {
                // An entity with an empty id list is skipped, so no delete is issued with an empty
                // in-filter.
                if (!entry.getValue().isEmpty()) {
                    DeleteServiceHelper.delete(entry.getKey(), new QFilter("id", "in", entry.getValue()).toArray());
                }
            }
        }
    }
}
