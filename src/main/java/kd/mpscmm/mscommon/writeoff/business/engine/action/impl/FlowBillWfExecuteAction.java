/*
 * Runs the match groups of a flow write-off request through a FlowWfGroupExecutor, and skips the
 * action when the context holds no match groups.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.FlowWfGroupExecutor;

import org.apache.commons.collections.CollectionUtils;

/**
 * 流程核销执行核销处理器
 * 
 */
public class FlowBillWfExecuteAction extends AbstractBillWfExecuteAction {

    @Override
    protected boolean isSkipAction() {

        // Adds to the base skip rules: with no match groups in the context there is nothing to
        // execute.
        return super.isSkipAction() || CollectionUtils.isEmpty(this.getExecuteContext().getMatchGroups());
    }

    @Override
    protected AbstractWfGroupExecutor getWfGroupExecutor() {
        return new FlowWfGroupExecutor();
    }

}
