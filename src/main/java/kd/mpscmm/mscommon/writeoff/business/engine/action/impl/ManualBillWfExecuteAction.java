/*
 * Picks the group executor for manual write-off: single-sided runs use SinglelWfGroupExecutor,
 * where each party is written off alone; all others use ManualWfGroupExecutor, which matches
 * promoter groups against participants.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ManualWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.SinglelWfGroupExecutor;

/**
 * 手工核销执行：单边核销时各方单独核销，否则主方分组与参与方匹配核销
 */
public class ManualBillWfExecuteAction extends AbstractBillWfExecuteAction {

    @Override
    protected AbstractWfGroupExecutor getWfGroupExecutor() {
        return getExecuteContext().isSingle() ? new SinglelWfGroupExecutor() : new ManualWfGroupExecutor();
    }
}
