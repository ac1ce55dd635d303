/*
 * Runs ReactWriteOffTask end to end against the receipt and invoice sample from WriteOffSample.
 * Each test saves bills, queues a task with WriteOffSample.addTask and calls execute. It then
 * reads the task status from msmod_wf_backwftask, the verified and unverified quantities of each
 * bill row, the write-off records, and the logs in msmod_wf_nlog. The sample type created in
 * config is shared by all tests, and some tests create further types of their own. Tests also
 * write directly to t_im_invdbparam and t_msmod_matchrule on the scm route, so results depend on
 * that database state.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;

public class ReactWriteOffTaskTest {

    /**
     * Holds the type created once for the audit operation; log() filters its results by this
     * typeId.
     */
    private static WriteOffSample sample;

    @BeforeAll
    static void config() {
        // The type is created before any test runs, so receipts saved in later tests are matched
        // by it when they are audited.
        sample = WriteOffSample.create("audit", null);
    }

    @Test
    void matchedRowsAreWrittenOffUpToTheSmallerQuantityAndWrittenBack() {
        // Receipt rows A1=10 and A2=5 are matched against invoice rows A1=10 and A2=3. Each pair
        // is written off by the smaller quantity, so A1 takes 10 and A2 takes 3, which leaves 2
        // unverified on the receipt's second row.
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "R-1", "A1", 10, "A2", 5);
        DynamicObject invoice = WriteOffSample.saveBill(WriteOffSample.INVOICE, "I-1", "A1", 10, "A2", 3);
        long taskId = runTask(receipt);

        assertEquals("C", taskStatus(taskId));
        assertEquals(Arrays.asList("10/0", "3/2"), qtys(WriteOffSample.RECEIPT, receipt));
        assertEquals(Arrays.asList("10/0", "3/0"), qtys(WriteOffSample.INVOICE, invoice));
        // The invoice's record rows are sorted by qty in ascending order, so I-1:3 comes before
        // I-1:10.
        List<String> recordRows = QueryServiceHelper.query(WriteOffSample.RECORD, "entry.billno as billno,entry.qty as qty",
                new QFilter("entry.billid", "=", invoice.getPkValue()).toArray(), "entry.qty").stream()
                .map(r -> r.getString("billno") + ":" + r.getBigDecimal("qty").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("I-1:3", "I-1:10"), recordRows);
        // 同一方案的各匹配分组按单据行的顺序核销
        assertEquals(Arrays.asList("10", "3"), QueryServiceHelper.query(WriteOffSample.RECORD, "wfnumber,entry.qty as qty",
                new QFilter("entry.billid", "=", invoice.getPkValue()).toArray(), "wfnumber").stream()
                .map(r -> plain(r.getBigDecimal("qty"))).collect(Collectors.toList()));
        // A successful run logs an empty error type together with audit, the operation that
        // triggered it.
        DynamicObject log = log(receipt, "errortype,operate,wfmode");
        assertEquals(Arrays.asList("", "audit", "F"),
                Arrays.asList(log.getString("errortype"), log.getString("operate"), log.getString("wfmode")));
        // Every task entry in the node log for this receipt must have status S.
        assertTrue(QueryServiceHelper.query("msmod_wf_nlog", "entryentity.taskstatus as taskstatus",
                new QFilter("srcbillid", "=", receipt.getPkValue().toString()).toArray()).stream()
                .allMatch(t -> "S".equals(t.getString("taskstatus"))));
    }

    @Test
    void unmatchedBillWaitsForAFreeSlotThenLeavesNoRecordAndLogsErrorTypeB() {
        // No invoice has project B9, so nothing can be matched.
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "R-2", "B9", 4);
        // A parallel count of 0 leaves no free slot, so the first run leaves the task in status A.
        DB.execute(DBRoute.of("scm"), "insert into t_im_invdbparam (fid, forgid, fkey, fvalue) values (?, 0, 'wf_parallel_count', '0')",
                new Object[]{DB.genLongId("t_im_invdbparam")});
        long taskId = runTask(receipt);
        assertEquals("A", taskStatus(taskId));

        // Once the row is deleted, the second execute picks up the same waiting task and runs it
        // to status C.
        DB.execute(DBRoute.of("scm"), "delete from t_im_invdbparam where fkey = 'wf_parallel_count'");
        new ReactWriteOffTask().execute(RequestContext.get(), new HashMap<>(16));
        assertEquals("C", taskStatus(taskId));
        // 0/4 means nothing was verified and all 4 remain open.
        assertEquals(Arrays.asList("0/4"), qtys(WriteOffSample.RECEIPT, receipt));
        assertEquals(0, QueryServiceHelper.query(WriteOffSample.RECORD, "id",
                new QFilter("entry.billid", "=", receipt.getPkValue()).toArray()).size());
        assertEquals("B", log(receipt, "errortype").getString("errortype"));
    }

    @Test
    void failingWriteOffMarksTheTaskFailedAndRethrows() {
        // A separate type bound to submit; its match rule is disabled directly in the database so
        // that its write-off fails.
        WriteOffSample banned = WriteOffSample.create("submit", null);
        DB.execute(DBRoute.of("scm"), "update t_msmod_matchrule set fenable = '0' where fwriteofftype = ?", new Object[]{banned.typeId});
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "R-3", "C1", 1);
        long taskId = WriteOffSample.addTask(WriteOffSample.RECEIPT, receipt.getPkValue(), "submit");

        // The failure comes out of execute as KDBizException. Even so, the task is stored as F and
        // the node log for that type gets error type E.
        assertThrows(KDBizException.class, () -> new ReactWriteOffTask().execute(RequestContext.get(), new HashMap<>(16)));
        assertEquals("F", taskStatus(taskId));
        assertEquals("E", QueryServiceHelper.queryOne("msmod_wf_nlog", "errortype",
                new QFilter("wftype", "=", banned.typeId).toArray()).getString("errortype"));
    }

    @Test
    void failureAfterAnotherTypeWroteOffRollsItsWriteBackAndSnapshotsBack() {
        // 两个核销类别在同一操作上核销收货单同一字段：后一类别超额校验失败时，前一类别的核销也不得提交
        WriteOffSample.create("wftwice", null);
        WriteOffSample.create("wftwice", null);
        // A receipt of 5 faces two invoices of 5, so each type finds something to match, and
        // together the two write-offs would exceed the receipt's 5.
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "R-4", "TW1", 5);
        DynamicObject invoice = WriteOffSample.saveBill(WriteOffSample.INVOICE, "I-4", "TW1", 5);
        DynamicObject invoice2 = WriteOffSample.saveBill(WriteOffSample.INVOICE, "I-5", "TW1", 5);
        long taskId = WriteOffSample.addTask(WriteOffSample.RECEIPT, receipt.getPkValue(), "wftwice");

        KDBizException e = assertThrows(KDBizException.class, () -> new ReactWriteOffTask().execute(RequestContext.get(), new HashMap<>(16)));
        assertTrue(e.getMessage().contains("核销反写超额校验失败"), e.getMessage());
        assertEquals("F", taskStatus(taskId));
        // All three bills are back at 0/5, and no snapshot or record remains for the receipt, so
        // the first type's write-back did not persist.
        assertEquals(Arrays.asList("0/5"), qtys(WriteOffSample.RECEIPT, receipt));
        assertEquals(Arrays.asList("0/5"), qtys(WriteOffSample.INVOICE, invoice));
        assertEquals(Arrays.asList("0/5"), qtys(WriteOffSample.INVOICE, invoice2));
        assertEquals(0, QueryServiceHelper.query("msmod_wf_sp", "id",
                new QFilter("verifybillid", "=", receipt.getPkValue()).toArray()).size());
        assertEquals(0, QueryServiceHelper.query(WriteOffSample.RECORD, "id",
                new QFilter("entry.billid", "=", receipt.getPkValue()).toArray()).size());
    }

    /**
     * Always queues the task for the receipt entity with the audit operation.
     */
    private static long runTask(DynamicObject bill) {
        long taskId = WriteOffSample.addTask(WriteOffSample.RECEIPT, bill.getPkValue(), "audit");
        // execute processes the queued tasks; it is given an empty parameter map.
        new ReactWriteOffTask().execute(RequestContext.get(), new HashMap<>(16));
        return taskId;
    }

    private static String taskStatus(long taskId) {
        // The status column is read by its name as spelled, excuetetype.
        return QueryServiceHelper.queryOne("msmod_wf_backwftask", "excuetetype", new QFilter("id", "=", taskId).toArray())
                .getString("excuetetype");
    }

    private static DynamicObject log(DynamicObject bill, String fields) {
        // Compares srcbillid as a string and keeps only logs of the shared sample type.
        return QueryServiceHelper.queryOne("msmod_wf_nlog", fields, new QFilter("srcbillid", "=", bill.getPkValue().toString())
                .and("wftype", "=", sample.typeId).toArray());
    }

    /**
     * 单据各行的已核销数量/未核销数量
     */
    public static List<String> qtys(String entity, DynamicObject bill) {
        // Rows are ordered by billentry.seq, so each list index matches the bill's row order.
        return QueryServiceHelper.query(entity, "billentry.verifiedqty as v,billentry.unverifyqty as u",
                new QFilter("id", "=", bill.getPkValue()).toArray(), "billentry.seq").stream()
                .map(r -> plain(r.getBigDecimal("v")) + "/" + plain(r.getBigDecimal("u"))).collect(Collectors.toList());
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros alone would turn 10.00 into 1E+1; toPlainString then prints it as 10.
        return value.stripTrailingZeros().toPlainString();
    }
}
