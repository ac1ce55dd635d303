/*
 * Runs manual write-off for each match group. The group's own write-off objects become the
 * promoter queue, and the manual groups held in the execution context supply the participant
 * queues. For each match group, every manual object and the plugin-filtered promoter objects are
 * locked together, and the lock is held while the queues are built and written off. Participant
 * queues come straight from the manual groups when the scheme has no match condition. Otherwise
 * they come from a bill matcher run once per match relation. If matching fails, the match flag is
 * set to false and that group is skipped.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.WriteOffBillMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLockUtils;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLocker;

import org.apache.commons.collections.CollectionUtils;

/**
 * 手工执行组执行器
 */

public class ManualWfGroupExecutor extends AbstractWfGroupExecutor {

    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
            // A fresh queue group per match group, so queues from one group never leak into the
            // next.
            WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(writeOffMatchGroup);
            // Read from the shared context on every pass, so the same manual groups are locked and
            // used as participants for every match group.
            List<WriteOffManualGroup> manualGroups = getExecuteContext().getWriteOffManualGroups();
            List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();

            //锁手工单据
            List<WriteOffObject> lockBills = getManualWriteObject(manualGroups);
            // Plugin filtering runs before the promoter objects join the lock list, so only the
            // filtered objects are locked and queued.
            WfPluginExtFactory.filterCondition(writeOffObjects, getTypeConfig());
            lockBills.addAll(writeOffObjects);

            WriteOffNLogInfo logInfo = getExecuteContext().getWriteOffLogByTypeId(getTypeConfig().getId());
            // Try-with-resources releases the lock at the end of each iteration, including after
            // the continue below or an exception such as the one createPromoterQueue throws for an
            // empty filtered list.
            try (BizLocker locker = BizLocker.create(BizLockUtils.getLockWfBill(lockBills, false), logInfo))
            {
                //创建主动方队列
                queueGroup.createPromoterQueue(writeOffObjects);

                //保存，辅助核销时使用
                if (!createParticipantQueues(queueGroup, manualGroups)){
                    // A failed participant build marks the match as unsuccessful and skips
                    // write-off for this group only; the loop goes on with the next group.
                    setMatchObj(false);
                    continue;
                }

                // Sorting waits until every queue exists, so the promoter and participant queues
                // are all ordered before write-off.
                queueGroup.sort();
                doWriteOff(Collections.singletonList(queueGroup));
            }
        }
    }

    /**
     * Flattens the objects of all manual groups into a new list, so the caller can append promoter
     * objects without touching any manual group's own list; the initial capacity of 8 only sizes
     * the first allocation.
     */
    private List<WriteOffObject> getManualWriteObject(List<WriteOffManualGroup> manualGroups) {
        List<WriteOffObject> lockBills = new ArrayList<>(8);
        for (WriteOffManualGroup manualGroup : manualGroups) {
            List<WriteOffObject> writeOffObjects = manualGroup.getWriteOffObjects();
            lockBills.addAll(writeOffObjects);
        }
        return lockBills;
    }

    /**
     * 查询参与者队列并创建（辅助核销）
     */
    private boolean createParticipantQueues(WriteOffQueueGroup dispatcher, List<WriteOffManualGroup> manualGroups) {
        SchemeConfig schemeConfig = dispatcher.getGroup().getSchemeConfig();
        // A no-condition scheme always succeeds, taking every manual group as a participant; only
        // the matching path can report failure.
        if (schemeConfig.isNoCondition()){
            noConditionMatchQueue(dispatcher, manualGroups);
            return true;
        }else {
            return createMatchQueue(dispatcher, manualGroups);
        }
    }

    protected void noConditionMatchQueue(WriteOffQueueGroup dispatcher, List<WriteOffManualGroup> manualGroups) {
        WriteOffMatchGroup writeOffMatchGroup = dispatcher.getGroup();
        ShareRuleBillConfig shareRuleBillConfig = writeOffMatchGroup.getShareRuleBillConfig();
        for (int i = 0; i < manualGroups.size(); i++) {
            WriteOffManualGroup writeOffManualGroup = manualGroups.get(i);
            // A share-rule config takes precedence; otherwise the objects are initialised with the
            // single flag from the scheme context.
            if (shareRuleBillConfig != null) {
                writeOffManualGroup.initWriteOffObject(shareRuleBillConfig);
            } else {
                writeOffManualGroup.initWriteOffObject(writeOffMatchGroup.getSchemeContextConfig().isSingle());
            }
            List<WriteOffObject> writeOffObjects = writeOffManualGroup.getWriteOffObjects();
            // An empty object list still yields an empty assist queue rather than no queue.
            dispatcher.createParticipantQueue(writeOffObjects);
        }
    }

    /**
     * 查询参与者队列并创建（辅助核销）
     * 单据手工，需要匹配单据
     */
    protected boolean createMatchQueue(WriteOffQueueGroup dispatcher, List<WriteOffManualGroup> manualGroups) {
        WriteOffMatchGroup writeOffMatchGroup = dispatcher.getGroup();
        WriteOffBillConfig billTypeConfig = writeOffMatchGroup.getBillTypeConfig();
        // Relations are looked up by the promoter's bill alias, and each relation adds one
        // participant queue in list order. An empty relation list adds none, and the method then
        // returns true.
        List<MatchRelationConfig> relationConfigs = getMatchRule(writeOffMatchGroup).getByPromoter(billTypeConfig.getBillAlias());
        WriteOffNLogInfo logInfo = getExecuteContext().getWriteOffLogByTypeId(writeOffMatchGroup.getTypeConfig().getId());
        for (int i = 0; i < relationConfigs.size(); i++) {
            MatchRelationConfig matchRelationConfig = relationConfigs.get(i);
            String targetBillTypeKey = matchRelationConfig.getTargetBillTypeKey();
            // Picks the first manual group whose bill alias equals the relation's target key;
            // later groups with the same alias are ignored.
            WriteOffManualGroup group = manualGroups.stream()
                    .filter(n -> targetBillTypeKey.equals(n.getBillTypeConfig().getBillAlias())).findFirst().orElse(null);
            if (group == null) {
                // A relation with no matching manual group fails the whole match, even though
                // queues added for earlier relations remain in the dispatcher.
                return false;
            }

            WriteOffBillMatcher writeOffBillMatcher = WriteOffBillMatcher.create(writeOffMatchGroup, matchRelationConfig, getExecuteContext(), getHolder());
            // Restricts the match to the manual group's own filter.
            writeOffBillMatcher.addFilters(group.getFilter());
            //记录核销维度上单据的维度值给规则使用
            writeOffBillMatcher.setCurMainFieldValueMap(group.getCurMainFieldValueMap());
            List<WriteOffObject> matchObjects = writeOffBillMatcher.executeMatch();
            List<WriteOffMatchConditionInfo> matchConditionInfos = writeOffBillMatcher.getWriteOffMatchConditionInfos();
            // The log code is "B" when the matcher finds nothing, "C" when plugin filtering
            // empties the result and "A" when objects remain.
            if (CollectionUtils.isEmpty(matchObjects)){
                logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchConditionInfos, writeOffBillMatcher.getMatchConditionQFilter(), "B");
                return false;
            }

            WfPluginExtFactory.filterCondition(matchObjects, writeOffMatchGroup.getTypeConfig());
            if (CollectionUtils.isEmpty(matchObjects)){
                logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchConditionInfos, writeOffBillMatcher.getMatchConditionQFilter(), "C");
                return false;
            }

            logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchConditionInfos, writeOffBillMatcher.getMatchConditionQFilter(), "A");
            dispatcher.createParticipantQueue(matchObjects);
        }
        // Reached only when every relation produced a non-empty participant list.
        return true;
    }



}
