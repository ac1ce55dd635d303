/*
 * Persists write-off log records and stamps task log entry rows with their outcome. Each write
 * runs in its own transaction scope. The normal save and the success update use TX.notSupported,
 * while the failure paths use TX.requiresNew so their records commit in a transaction of their
 * own.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 日志处理类
 */
public class WriteOffLogHelper {

    /**
     * 保存日志
     *
     * @param logs 日志信息
     */
    public static void saveLogs(Collection<WriteOffNLogInfo> logs) {
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (WriteOffNLogInfo writeOffNLogInfo : logs) {
            // preSave turns each log info into the object to store, and all of them are saved in
            // one batch.
            logObjs.add(writeOffNLogInfo.preSave());
        }
        try (TXHandle tx = TX.notSupported()) {
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
        }
    }

    /**
     * 保存异常日志信息。
     *
     * @param logs 日志信息
     * @param e    异常
     */
    public static void saveLogsWithExeption(Collection<WriteOffNLogInfo> logs, Exception e) {
        List<Long> ids = new ArrayList<>(16);
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (WriteOffNLogInfo writeOffNLogInfo : logs) {
            // The ids of the existing log objects are collected so their stored rows can be
            // deleted before the updated copies are saved.
            long logid = writeOffNLogInfo.getWfLogObj().getLong("id");
            ids.add(logid);
            String errorType = writeOffNLogInfo.getErrorType();
            // An error type already set is kept; only a missing one defaults to "D".
            writeOffNLogInfo.setErrorType(errorType == null ? "D" : errorType);
            writeOffNLogInfo.setErrorMessage(e);
            logObjs.add(writeOffNLogInfo.preSave());
        }
        try (TXHandle tx = TX.requiresNew()) {
            // The delete and the re-save share the new transaction, so they commit together.
            DeleteServiceHelper.delete("msmod_wf_nlog", new QFilter("id", "in", ids).toArray());
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
        }
    }

    /**
     * 更新任务执行日志信息为成功
     *
     * @param logTaskId 任务日志分录Id
     */
    public static void updateTaskLogSuccess(long logTaskId) {
        // Marks the entry with status 'S' and the current time.
        String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'S' where fentryid = ?";
        Object[] param = new Object[]{new Date(), logTaskId};
        try (TXHandle tx = TX.notSupported()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }

    /**
     * 更新任务执行失败日志信息为失败
     *
     * @param logTaskId  任务日志分录Id
     * @param failReason 失败原因
     */
    public static void updateTaskLogFail(long logTaskId, String failReason) {
        // The reason is cut to 250 characters before it is written to ftaskexecinfo.
        failReason = cutStr(failReason, 250);
        String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'F' , ftaskexecinfo = ? where fentryid = ?";
        Object[] param = new Object[]{new Date(), failReason, logTaskId};
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }

    public static void updateTaskLogFail(long logTaskId, Exception e) {
        // The reason reads as the simple class name, a colon and the message, e.g.
        // "IllegalStateException:bad state". A null message shows up as "null" through string
        // concatenation.
        updateTaskLogFail(logTaskId, e.getClass().getSimpleName() + ":" + e.getMessage());
    }

    /**
     * 将字符串截取到指定长度
     *
     * @param message 待截取的字符串
     * @param size    截取的长度
     * @return 截取后的字符串
     */
    @Deprecated
    public static String cutStr(String message, int size) {
        return CommonUtils.cutStr(message, size);
    }


}
