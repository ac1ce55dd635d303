/*
 * Exercises the write-off log (msmod_wf_nlog) around a failing flow write-off. Disabling a type's
 * match rules with a direct SQL update makes ReactWriteOffTask throw and leaves an error log.
 * Re-enabling the rules then lets the list retry, the inspection plugin and the log form's task
 * retry succeed. Helpers query logs newest first by createdate, read one log's errortype, and
 * collect record ids per initiating receipt for the final checks. FailingKdtxPlugin acts only
 * while its static typeId is set, so its injected failure reaches only the third test's type.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.INVOICE;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.RECEIPT;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.RECORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.inspection.WfErrorLogInspectPlugin;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 核销日志：列表重试失败的流程核销、日志查看（匹配条件、事务日志、任务重试、核销记录）、异常日志巡检
 */
class WriteOffNLogTest {

    /**
     * Two failures on the same receipt give two logs, and the newest must carry error type E, mode
     * F, the operation and the receipt id. Selecting both rows is refused before anything runs.
     * After the rule is enabled, a single-row retry clears errortype to an empty string and leaves
     * exactly one record for the receipt.
     */
    @Test
    void listRetriesTheSelectedFailedFlowLogOnceTheRuleIsEnabledAgain() {
        WriteOffSample sample = WriteOffSample.create("wflogretry", null);
        long receiptId = failedWriteOff(sample, "wflogretry", "LOG-M1");
        failedWriteOff(sample, receiptId, "wflogretry");
        List<DynamicObject> logs = logs(sample.typeId);
        DynamicObject log = logs.get(0);
        assertEquals("E|F|wflogretry|" + receiptId, log.getString("errortype") + "|" + log.getString("wfmode") + "|"
            + log.getString("operate") + "|" + log.getString("srcbillid_tag"));

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("msmod_wf_nlog");
        FormView view = FormHost.open(list);
        // The list must show the newest log first, the same order logs() returns with createdate
        // desc.
        assertEquals(log.get("id"), view.getListRows().get(0));
        view.selectListRows(log.get("id"), logs.get(1).get("id"));
        assertEquals("不支持批量重试核销，请选择一行数据。",
            assertThrows(KDBizException.class, () -> view.invokeOperation("againwf")).getMessage());

        enableRule(sample.typeId, true);
        view.selectListRows(log.get("id"));
        view.invokeOperation("againwf");
        assertEquals("", errorType(log.get("id")));
        assertEquals(1, records(receiptId).size());
    }

    /**
     * One type gets its rule back and the other stays disabled, so one inspection call covers both
     * outcomes. The re-run log becomes R with one record written, while the still-disabled one
     * stays E and is the single error returned.
     */
    @Test
    void inspectionRerunsFailedLogsAndMarksThemRetried() {
        WriteOffSample sample = WriteOffSample.create("wfinspect", null);
        WriteOffSample stillBanned = WriteOffSample.create("wfinspect2", null);
        long receiptId = failedWriteOff(sample, "wfinspect", "INS-M1");
        failedWriteOff(stillBanned, "wfinspect2", "INS-M2");
        Object logId = logs(sample.typeId).get(0).get("id");
        Object bannedLogId = logs(stillBanned.typeId).get(0).get("id");
        enableRule(sample.typeId, true);

        // The id filter limits inspection to the two logs made here, so logs left by other tests
        // cannot change the error count.
        List<OperateErrorInfo> errors = new WfErrorLogInspectPlugin().inspect("msmod_wf_nlog",
            new QFilter("id", "in", new Object[] {logId, bannedLogId}).toArray());

        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("已禁用"), errors.get(0).getMessage());
        assertEquals("R", errorType(logId));
        assertEquals("E", errorType(bannedLogId));
        assertEquals(1, records(receiptId).size());
    }

    /**
     * The failure here is injected in the kdtx branch by FailingKdtxPlugin, not by a disabled
     * rule. The test reads the resulting log through its edit form and checks the operation combo,
     * the match-condition and kdtx text popups, a task retry from F to S, the refusal of a second
     * retry and the two query buttons.
     */
    @Test
    void logFormShowsMatchConditionAndKdtxLogAndRetriesTheFailedTask() {
        WriteOffSample sample = WriteOffSample.create("wflogview", null);
        long receiptId = WriteOffSample.saveBill(RECEIPT, "LOGR-" + System.nanoTime(), "LOG-M3", 10).getLong("id");
        WriteOffSample.saveBill(INVOICE, "LOGI-" + System.nanoTime(), "LOG-M3", 6);
        // Set before the run and cleared in finally, so the plugin reports no type ids for any
        // other write-off, even when startWriteOff throws.
        FailingKdtxPlugin.typeId = sample.typeId;
        try {
            new ReactWriteOffTask().startWriteOff(Collections.singletonList(receiptId), RECEIPT, "wflogview");
        } finally {
            FailingKdtxPlugin.typeId = null;
        }
        DynamicObject log = logs(sample.typeId).get(0);
        assertEquals(String.valueOf(receiptId), log.getString("srcbillid_tag"));
        BaseShowParameter edit = new BaseShowParameter();
        edit.setFormId("msmod_wf_nlog");
        edit.setPkId(log.get("id"));
        FormView view = FormHost.open(edit);

        Set<String> ops = new HashSet<>();
        for (ComboItem item : view.<ComboEdit>getControl("operate").getComboItems()) {
            ops.add(item.getValue());
        }
        assertEquals(Set.of("save", "submit", "audit"), ops);
        assertFalse(view.isVisible("reqinfo"));

        view.focusRow("entryentity1", 0);
        view.invokeOperation("detailcondition");
        String condition = shownText(view, "msmod_matchcondition");
        assertTrue(condition.contains("material|等于|LOG-M3"), condition);

        // The last task row is taken as the failed one and must be in status F before the retry.
        int task = view.getModel().getEntryRowCount("entryentity") - 1;
        assertEquals("F", view.getModel().getValue("taskstatus", task));
        view.focusRow("entryentity", task);
        view.invokeOperation("showkdtxmsg");
        String kdtxLog = shownText(view, "msmod_kdtxlog");
        assertTrue(kdtxLog.contains("msmod_writeoff|") && kdtxLog.contains("msmod_writeoff_plugin"), kdtxLog);
        view.invokeOperation("retry");
        // Refresh reloads the task rows so the status written by the retry is visible; the row is
        // then focused again before the second retry.
        view.invokeOperation("refresh");
        assertEquals("S", view.getModel().getValue("taskstatus", task));
        view.focusRow("entryentity", task);
        view.invokeOperation("retry");
        assertEquals("任务已完成，无需重试。", view.getMessages().get(view.getMessages().size() - 1).text());

        view.clickItem("toolbarap", "querywriteoffrecord");
        FormView recordList = FormHost.open(lastShown(view, RECORD));
        assertEquals(records(receiptId), new HashSet<>(recordList.getListRows()));
        view.clickItem("toolbarap", "querykdtxbiz");
        assertEquals(log.getString("traceid"), lastShown(view, "msmod_kdtxbiz_info").getCustomParam("traceid"));
    }

    /**
     * 测试扩展插件（SCMC_WRITEOFF_KDTX）：事务分支首次执行失败，重试时成功
     */
    public static class FailingKdtxPlugin implements IKdtxWfPlugin {

        /**
         * Type the plugin applies to; while it is null, getWriteOffTypeIds returns null.
         */
        static Long typeId;

        /**
         * Static and only ever set to true, so only the first kdtxWfPlugin call in the JVM throws;
         * the retry and every later call return normally.
         */
        private static boolean failed;

        @Override
        public Set<Long> getWriteOffTypeIds() {
            return typeId == null ? null : Collections.singleton(typeId);
        }

        @Override
        public void kdtxWfPlugin(List<DynamicObject> records, java.util.Map<String, Object> kdtxRecordParam) {
            if (!failed) {
                failed = true;
                throw new KDBizException("first run fails");
            }
        }
    }

    /** 方案的匹配规则禁用时核销失败，返回发起单id */
    private static long failedWriteOff(WriteOffSample sample, String op, String material) {
        // The rule is disabled before the bills exist, so the write-off started on them must
        // throw. Receipt 10 and invoice 6 share the material, which lets them match once the rule
        // is enabled again, as the first test shows.
        enableRule(sample.typeId, false);
        // nanoTime keeps bill numbers unique across calls.
        long receiptId = WriteOffSample.saveBill(RECEIPT, "LOGR-" + System.nanoTime(), material, 10).getLong("id");
        WriteOffSample.saveBill(INVOICE, "LOGI-" + System.nanoTime(), material, 6);
        failedWriteOff(sample, receiptId, op);
        return receiptId;
    }

    /**
     * Asserts that the write-off of the receipt throws; the first test relies on each such run
     * adding one more log for the type.
     */
    private static void failedWriteOff(WriteOffSample sample, long receiptId, String op) {
        assertThrows(KDBizException.class,
            () -> new ReactWriteOffTask().startWriteOff(Collections.singletonList(receiptId), RECEIPT, op));
    }

    /**
     * Updates every match rule row of the type directly in the scm database, without going through
     * a save operation.
     */
    private static void enableRule(long typeId, boolean enable) {
        DB.execute(new DBRoute("scm"), "update t_msmod_matchrule set fenable = ? where fwriteofftype = ?",
            new Object[] {enable, typeId});
    }

    /** 核销类别的日志，新的在前 */
    private static List<DynamicObject> logs(long typeId) {
        // Ordered by createdate descending, so index 0 is the newest log of the type.
        return QueryServiceHelper.query("msmod_wf_nlog", "id,errortype,wfmode,operate,srcbillid_tag,traceid",
            new QFilter("wftype", "=", typeId).toArray(), "createdate desc");
    }

    private static String errorType(Object logId) {
        return QueryServiceHelper.queryOne("msmod_wf_nlog", "errortype", new QFilter("id", "=", logId).toArray()).getString("errortype");
    }

    /**
     * Collects ids of records that have an entry whose billid is the receipt; the set counts a
     * record once however many entries match.
     */
    private static Set<Object> records(long receiptId) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject record : QueryServiceHelper.query(RECORD, "id", new QFilter("entry.billid", "=", receiptId).toArray())) {
            ids.add(record.get("id"));
        }
        return ids;
    }

    /**
     * Returns the last form shown by the view and asserts its id. List parameters are compared by
     * getBillFormId, since that is where they carry the bill form.
     */
    private static FormShowParameter lastShown(FormView view, String formId) {
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(formId, shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId() : shown.getFormId());
        return shown;
    }

    /** 打开插件弹出的文本窗体，返回其显示的 Markdown 文本 */
    private static String shownText(FormView view, String formId) {
        return FormHost.open(lastShown(view, formId), view).<Markdown>getControl("markdownap").getText();
    }
}
