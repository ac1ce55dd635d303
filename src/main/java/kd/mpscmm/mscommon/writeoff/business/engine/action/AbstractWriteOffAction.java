/*
 * Base class for one action in a write-off run. execute stores the shared execute context, then
 * calls doAction unless isSkipAction returns true, and subclasses read that context through
 * getExecuteContext.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;

/**
 * 核销处理动作基类：由 WriteOffActionProcessor 按顺序在同一核销上下文中执行
 */
public abstract class AbstractWriteOffAction {

    private WriteOffExecuteContext executeContext;

    /**
     * 在核销上下文中执行本动作，跳过条件成立时不执行
     *
     * @param executeContext 核销执行上下文
     */
    public void execute(WriteOffExecuteContext executeContext) {
        // The context is stored before the skip check, so an isSkipAction override can already
        // read it.
        this.executeContext = executeContext;
        if (!isSkipAction()) {
            doAction();
        }
    }

    protected WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    protected boolean isSkipAction() {
        return false;
    }

    protected abstract void doAction();
}
