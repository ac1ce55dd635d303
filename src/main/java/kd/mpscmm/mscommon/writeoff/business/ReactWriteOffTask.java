/*
 * Scheduled job that takes one waiting write-off task from the msmod_wf_backwftask queue, runs the
 * flow write-off for its bill and records the outcome in the task row. execute first checks a
 * per-JVM running counter against a limit read from t_im_invdbparam. Then, under a distributed
 * lock, it reads one task with status A and marks it B. It runs startWriteOff outside the lock and
 * writes C on success or F on failure. Each status update commits in its own new transaction, so
 * the status survives a rollback of the write-off itself.
 */
package kd.mpscmm.mscommon.writeoff.business;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;

/**
 * 
 * 描述 :反应单据核销任务，扫描表：msmod_wf_backwftask 中状态为 A 的任务。
 */
public class ReactWriteOffTask extends AbstractTask {

    private static final String[] WAITING_STATUS = new String[] {"A"};
    private static final Log logger = LogFactory.getLog(ReactWriteOffTask.class);
    /**
     * Counts execute calls in this JVM that are past the limit check. It is static, so all
     * instances share it, and every increment is matched by exactly one decrement.
     */
    private static AtomicInteger runningCount = new AtomicInteger();
    
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        // The limit is reread from the database on every run. Example: with a limit of 2 and two
        // runs active, a third call raises the counter to 3, sees 3 > 2, restores it to 2 and
        // returns without taking a task.
        int parallelCount = getParallelCount();
        if (runningCount.incrementAndGet() > parallelCount) {
            // This early return lies outside the try, so the finally below does not decrement a
            // second time.
            runningCount.addAndGet(-1);
            logger.info("ReactWriteOffTask：超过最大并行数。");
            return;
        }
        try {
            Long taskId = 0L;
            Long id = null;
            String op = null;
            String entity = null;
            Long billId = null;
            String traceId = RequestContext.get().getTraceId();
            // The lock only covers picking the task and marking it B, so two runners cannot claim
            // the same row. If the lock is not obtained within 20000 ms, taskId stays 0 and the
            // run ends.
            try (DLock dlock = DLock.create("ReactWriteOffTask");) {
                if (dlock.tryLock(20000)) {
                    
                    /** 取出待执行任务并将状态更新为进行中 **/
                    DataSet taskInfoDS = QueryServiceHelper.queryDataSet("ReactWriteOffTask.queryTask", "msmod_wf_backwftask",
                            "id,billentity,billid,billop", 
                            new QFilter("excuetetype", "in", WAITING_STATUS).toArray(), "", 1);
                    // Only the first returned row is read. With no waiting task nothing is updated
                    // and taskId stays 0.
                    Iterator<Row> iterator = taskInfoDS.iterator();
                    if(iterator.hasNext()) {
                        Row row = iterator.next();
                        id = row.getLong("id");
                        taskId = id;
                        // Marking the row B while the lock is still held takes it out of the A
                        // filter before the next runner queries.
                        updateExecuting(traceId , taskId);
                        entity = row.getString("billentity");
                        billId = row.getLong("billid");
                        op = row.getString("billop");
                    }
                    taskInfoDS.close();
                }
            }
            // Zero means no task was claimed, either because the lock timed out or because the
            // queue had no A rows.
            if (taskId == 0) {
                return;
            }
            
            /** 执行核销 **/
            try {
                startWriteOff(Collections.singletonList(billId), entity, op);
                updateSucess(traceId , id);
            }catch(Exception e ) {
                // The task is marked F and the exception still propagates to the caller.
                updateFail(traceId , id);
                throw e;
            }
        }finally {
            runningCount.addAndGet(-1);
        }
        
    }

    /**
     * 更新成功状态
     * @param traceId
     * @param id
     */
    private void updateSucess(String traceId, Long id) {
        // requiresNew makes this C status commit independently of any surrounding transaction.
        try (TXHandle tx = TX.requiresNew();) {
            SqlBuilder update = new SqlBuilder();
            update.append("update t_msmod_wf_backwftask set fexcuetetype = ? , ftraceid = ? where fid = ?",
                    new Object[] { "C", traceId, id });
            DB.execute(new DBRoute("scm"), update);
        }
    }

    /**
     * 更新执行中状态
     * @param traceId
     * @param id
     */
    private void updateExecuting(String traceId, Long id) {
        try (TXHandle tx = TX.requiresNew();) {
            SqlBuilder update = new SqlBuilder();
            update.append("update t_msmod_wf_backwftask set fexcuetetype = ? , ftraceid = ? where fid = ?",
                    new Object[] { "B", traceId, id });
            DB.execute(new DBRoute("scm"), update);
        }
    }

    /**
     * 更新执行失败；
     * @param traceId
     * @param id
     */
    private void updateFail(String traceId, Long id) {
        // By the time this runs, startWriteOff has already rolled back its own transaction, so
        // only the F status is committed.
        try (TXHandle tx = TX.requiresNew();) {
            SqlBuilder update = new SqlBuilder();
            update.append("update t_msmod_wf_backwftask set fexcuetetype = ? , ftraceid = ? where fid = ?",
                    new Object[] { "F", traceId, id });
            DB.execute(new DBRoute("scm"), update);
        }
    }

    

    /**
     * Builds a processor from the flow-config load actions and processes a flow context made from
     * the entity name, ids and operation key. The work runs inside a trace span and a new
     * transaction.
     */
    public void startWriteOff(List<Object> ids, String entityTypeName, String operationKey) {
        logger.info("开始了流程核销info，参数为:ids:" + ids + ",entityTypeName:" + entityTypeName + ",operationKey:" + operationKey);
        try (TraceSpan span = Tracer.create("WriteOffServiceImpl", "startWriteOff")) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    WriteOffActionProcessor processor = WriteOffActionProcessor
                            .build(WriteOffActionFactory.getFlowConfigLoadActions());
                    processor.doProcess(WriteOffExecuteContext.createFlow(entityTypeName, ids, operationKey));
                } catch (Exception e) {
                    // Any failure marks the transaction for rollback, so no partial write-off is
                    // committed, and the exception is rethrown to execute.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Reads the limit from the wf_parallel_count row and returns 1 when that row is absent. A
     * value parseInt cannot read throws NumberFormatException before the counter is touched.
     */
    private int getParallelCount() {
        DBRoute route = new DBRoute("scm");
        DataSet paramSet = DB.queryDataSet("getParallelCount", route,
                "select fvalue from t_im_invdbparam where fkey = 'wf_parallel_count'");
        try (paramSet) {
            Iterator<Row> iterator = paramSet.iterator();
            if (iterator.hasNext()) {
                Row row = iterator.next();
                return Integer.parseInt(row.getString("fvalue"));
            } else {
                return 1;
            }
        }
    }

}
