/*
 * Strategy extension that writes off candidate queues. Implementers must supply batchExecute.
 * execute adapts a single flat list of queues to that batch form, so both entry points end in the
 * same code.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.Collections;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销策略插件（SCMC_WRITEOFF_STRATEGY_PLUGIN）
 */
public interface IWriteOffStrategyPlugin extends IWriteOffBasePlugin {

    /**
     * 按队列组批量核销
     */
    void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups);

    /**
     * 核销一组候选队列，默认按单个队列组执行批量核销
     */
    default void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        // The group is created with a null argument and filled from the whole candidate list.
        WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(null);
        queueGroup.createFromList(candidateQueues);
        // A single-list call therefore runs as a batch of exactly one group.
        batchExecute(schemeContextConfig, Collections.singletonList(queueGroup));
    }
}
