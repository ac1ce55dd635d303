/*
 * Execution action: collects the distinct write-off type ids of the match groups in first-seen
 * order. For each type it runs the core write-off step with the subclass's group executor, then
 * the write-back step, on that type's context. Write-back for a type finishes before the next type
 * starts.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteBackBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteOffCoreSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;

/**
 * 核销执行动作：按核销类别依次执行核心核销步骤与反写步骤
 */
public abstract class AbstractBillWfExecuteAction extends AbstractWriteOffAction {

    @Override
    protected void doAction() {
        WriteOffExecuteContext executeContext = getExecuteContext();
        // LinkedHashSet removes duplicates but keeps insertion order. For example, groups of types
        // 5, 3 and 5 give the run order 5, then 3.
        Set<Long> typeIds = new LinkedHashSet<>(16);
        for (WriteOffMatchGroup group : executeContext.getMatchGroups()) {
            typeIds.add(group.getTypeConfig().getId());
        }
        for (Long typeId : typeIds) {
            WriteOffTypeContext typeContext = executeContext.getTypeContext(typeId);
            // New step instances are made for each type because a step keeps its type context in a
            // field. getWfGroupExecutor is called once per type.
            new WriteOffCoreSetpAction(getWfGroupExecutor()).execute(typeContext);
            new WriteBackBillSetpAction().execute(typeContext);
        }
    }

    protected abstract AbstractWfGroupExecutor getWfGroupExecutor();
}
