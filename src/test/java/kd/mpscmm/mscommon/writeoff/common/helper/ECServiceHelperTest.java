/*
 * Checks a branch registered through ECServiceHelper.execute inside a new transaction. The branch,
 * BillNoBranchService, saves the bill named by "billno" only when a bill named by "gate" exists.
 * In the first test the gate is missing, so the branch runs, fails and logs "fail". The test then
 * saves the gate, retries the branch manually, and expects the bill to appear and the last log
 * entry to record a successful retry. In the second test the transaction is rolled back, which
 * leaves neither the bill nor any log even though the gate exists.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.sdk.api.KdtxBusinessHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ECServiceHelperTest {

    private static final String BILL = "mstest_botpsrc";

    private static final String SCENE = "mstest_scene";

    @Test
    void branchRunsAfterCommitAndAFailedBranchRunsAgainOnRetry() {
        // The same unique billno is the business key later used for log queries and the manual
        // retry.
        String no = "KDTX" + System.nanoTime();
        // The gate bill is not saved yet, so the branch cannot succeed on its first run.
        register(no, no + "-gate", false);
        assertFalse(exists(no));
        List<String> results = results(no);
        // The last log entry, not the first, must show the failed run.
        assertEquals("fail", results.get(results.size() - 1));

        save(no + "-gate");
        // Retries the branch by scene and business key. It now succeeds because the gate was saved
        // on the line above.
        KdtxBusinessHelper.manuallyRetry(SCENE, no);
        assertTrue(exists(no));
        List<TxLogInfo> logs = KdtxBusinessHelper.queryTxLogInfo(SCENE, no);
        TxLogInfo last = logs.get(logs.size() - 1);
        assertEquals("success", last.getResult());
        assertEquals("retry", last.getActionType());
        assertEquals("1", last.getTriggerType());
    }

    @Test
    void rolledBackTransactionDropsItsBranches() {
        String no = "KDTX" + System.nanoTime();
        // The gate is saved first so that the branch would succeed if it ran. The missing bill
        // therefore shows that the rollback dropped the branch.
        save(no + "-gate");
        register(no, no + "-gate", true);
        assertFalse(exists(no));
        assertTrue(KdtxBusinessHelper.queryTxLogInfo(SCENE, no).isEmpty());
    }

    private static void register(String billNo, String gate, boolean rollback) {
        // Closing the handle at the end of the try block ends the transaction: it commits unless
        // markRollback was called.
        try (TXHandle tx = TX.requiresNew()) {
            CommonParam param = new CommonParam();
            param.put("billno", billNo);
            param.put("gate", gate);
            // billNo is passed as the business key that queryTxLogInfo and manuallyRetry later
            // use. CommonParam carries the billno and gate names to the branch.
            ECServiceHelper.execute(SCENE, "mstest_branch", "mstest", "kdtx", "BillNoBranchService", param, billNo);
            if (rollback) {
                tx.markRollback();
            }
        }
    }

    private static List<String> results(String billNo) {
        List<String> results = new ArrayList<>();
        // Collects the result strings in the order queryTxLogInfo returns them, and the test reads
        // the last one.
        KdtxBusinessHelper.queryTxLogInfo(SCENE, billNo).forEach(l -> results.add(l.getResult()));
        return results;
    }

    private static boolean exists(String billNo) {
        return QueryServiceHelper.exists(BILL, new QFilter("billno", "=", billNo).toArray());
    }

    private static void save(String billNo) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        bill.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /** 分支服务：存在单据 gate 时保存单据 billno，否则失败 */
    public static class BillNoBranchService {

        /**
         * Throwing here when the gate bill is missing is the failed run the first test expects to
         * find in the log.
         */
        public void execute(CommonParam param) {
            if (!exists((String) param.get("gate"))) {
                throw new KDBizException("gate bill missing: " + param.get("gate"));
            }
            // Saves the bill with status A under the requested billno, which is what exists() then
            // finds.
            save((String) param.get("billno"));
        }
    }
}
