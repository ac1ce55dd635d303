/*
 * Base class for the eventual-consistency branch services of write-off. execute runs the
 * subclass's doExecute and records the outcome on the write-off log's task entry. On a
 * RuntimeException it logs the error, marks the task failed and rethrows it so the transaction can
 * retry. Only a normal return marks the task successful. The static helpers load bills by id,
 * create plugins by class name and run batched SQL on a bill database route.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 核销最终一致性分支服务：执行分支并把结果写入核销日志的任务分录（成功 S，失败 F 并重抛，由事务重试）
 */
public abstract class AbstractWfKdtxService {

    private static final Log logger = LogFactory.getLog(AbstractWfKdtxService.class);

    public void execute(WfParam param) {
        try {
            doExecute(param);
        } catch (RuntimeException e) {
            logger.error(getClass().getSimpleName() + "执行失败：" + e.getMessage(), e);
            WriteOffLogHelper.updateTaskLogFail(param.getLogId(), e);
            throw e;
        }
        // Sits outside the try block, so it runs only after doExecute returns, and a failure here
        // is not recorded as a task failure.
        WriteOffLogHelper.updateTaskLogSuccess(param.getLogId());
    }

    protected abstract void doExecute(WfParam param);

    /**
     * 按id加载单据
     */
    protected static List<DynamicObject> load(String entity, List<Object> ids) {
        // Null or empty ids return an empty list without calling the data service.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity)));
    }

    /**
     * 按类名创建分布式事务插件
     */
    protected static <T> T newPlugin(String className, Class<T> type) {
        try {
            // Needs a no-argument constructor the caller can access. A missing class, a
            // constructor that can't be reached or a class of the wrong type all end in the same
            // KDBizException naming className.
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(EngineLang.kdtxPluginCreateFail(className));
        }
    }

    /**
     * 在单据库执行反写语句（语句 → 各行参数）
     */
    protected static void executeSql(String dbRout, Map<String, List<Object[]>> sqls) {
        // A null map is a no-op; an empty map runs nothing.
        if (sqls == null) {
            return;
        }
        DBRoute route = DBRoute.of(dbRout);
        for (Map.Entry<String, List<Object[]>> sql : sqls.entrySet()) {
            // Each statement runs as one batch over its list of parameter rows, in the map's
            // iteration order.
            DB.executeBatch(route, sql.getKey(), sql.getValue());
        }
    }
}
