/*
 * Base class for a step that runs inside one write-off type context. execute stores that context
 * before the skip check and calls doAction unless isSkipAction returns true, and
 * getWFExecuteContext reaches the enclosing execute context through the stored type context.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;

/**
 * 核销执行步骤基类：在一个核销类别上下文中执行
 */
public abstract class AbstractWriteOffStepAction {

    private WriteOffTypeContext typeContext;

    /**
     * 在核销类别上下文中执行本步骤，跳过条件成立时不执行
     *
     * @param typeContext 核销类别上下文
     */
    public void execute(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
        if (!isSkipAction()) {
            doAction();
        }
    }

    protected WriteOffTypeContext getExecuteContext() {
        return typeContext;
    }

    protected WriteOffExecuteContext getWFExecuteContext() {
        // This needs execute to have run first, because the type context field is null until then
        // and this call would throw NullPointerException.
        return typeContext.getExecuteContext();
    }

    protected boolean isSkipAction() {
        return false;
    }

    protected abstract void doAction();
}
