/*
 * Runs a list of actions in order against one execute context. When the context asks for logging,
 * it saves the collected write-off logs: after all actions finish, or with the exception after a
 * runtime failure. The exception is logged and rethrown, so callers still see the failure and the
 * normal save is skipped.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;

/**
 * 核销动作处理器：按顺序执行动作链，结束后保存核销日志
 */
public class WriteOffActionProcessor {

    private static final Log logger = LogFactory.getLog(WriteOffActionProcessor.class);

    private final List<AbstractWriteOffAction> actions;

    private WriteOffActionProcessor(List<? extends AbstractWriteOffAction> actions) {
        // The caller's list is copied, so later changes to that list do not change this chain.
        this.actions = new ArrayList<>(actions);
    }

    public static WriteOffActionProcessor build(List<? extends AbstractWriteOffAction> actions) {
        return new WriteOffActionProcessor(actions);
    }

    public void doProcess(WriteOffExecuteContext executeContext) {
        try {
            for (AbstractWriteOffAction action : actions) {
                action.execute(executeContext);
            }
        } catch (RuntimeException e) {
            logger.error("核销执行失败：" + e.getMessage(), e);
            if (executeContext.isWriteLog()) {
                WriteOffLogHelper.saveLogsWithExeption(executeContext.getWriteOffLogs(), e);
            }
            throw e;
        }
        // This normal save runs only when every action finished without throwing.
        if (executeContext.isWriteLog()) {
            WriteOffLogHelper.saveLogs(executeContext.getWriteOffLogs());
        }
    }
}
