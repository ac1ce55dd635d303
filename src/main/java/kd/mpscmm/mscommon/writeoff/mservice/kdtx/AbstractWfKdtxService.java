package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;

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
        WriteOffLogHelper.updateTaskLogSuccess(param.getLogId());
    }

    protected abstract void doExecute(WfParam param);

    /**
     * 按id加载单据
     */
    protected static List<DynamicObject> load(String entity, List<Object> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity)));
    }
}
