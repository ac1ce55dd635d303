/*
 * Performs standalone write-off in two passes, with no participant queues and no locking. First,
 * each match group's own objects form a single promoter queue that is sorted and written off
 * alone. Then each manual group in the execution context is initialised and written off the same
 * way, all under the first match group's configuration. A null or empty list of match groups
 * returns before either pass.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.Collections;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单独核销执行组执行器
 */

public class SinglelWfGroupExecutor extends AbstractWfGroupExecutor {


    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        // Apache CollectionUtils treats null as empty, so a null list also returns here.
        if (CollectionUtils.isEmpty(matchGroups)){
            return;
        }
        /**
         * 第一次核销，单据部分
         */
        singleMainWriteOff(matchGroups);

        /**
         * 第二次核销，维度部分
         */
        singleAssWriteOff(matchGroups.get(0));

    }

    /**
     * 辅助核销
     *
     * @param group
     */
    private void singleAssWriteOff(WriteOffMatchGroup group){
        List<WriteOffManualGroup> participants = getExecuteContext().getWriteOffManualGroups();
        for (WriteOffManualGroup participant : participants){
            // Every participant shares the first match group, so that group's scheme and sort
            // configs order all participant queues.
            WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(group);
            if (participant == null){
                continue;
            }
            // Passes true for the same flag the manual executor reads from the scheme context's
            // isSingle.
            participant.initWriteOffObject(true);
            // Skips empty participants, because createPromoterQueue throws on an empty list.
            if (CollectionUtils.isNotEmpty(participant.getWriteOffObjects())) {
                queueGroup.createPromoterQueue(participant.getWriteOffObjects());
                queueGroup.sort();
                doWriteOff(Collections.singletonList(queueGroup));
            }
        }
    }

    /**
     * 单据核销
     * @param matchGroups
     */
    private void singleMainWriteOff(List<WriteOffMatchGroup> matchGroups){
        for (WriteOffMatchGroup writeOffMatchGroup : matchGroups){
            WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(writeOffMatchGroup);
            List<WriteOffObject> writeOffObjects = queueGroup.getGroup().getWriteOffObjects();
            // The same guard keeps an empty match group from throwing in createPromoterQueue.
            if (CollectionUtils.isNotEmpty(writeOffObjects)) {
                queueGroup.createPromoterQueue(queueGroup.getGroup().getWriteOffObjects());
                queueGroup.sort();
                doWriteOff(Collections.singletonList(queueGroup));
            }
        }
    }

}
