/*
 * Runs a full write-off for a batch of match groups; the bill config and match rule come from the
 * first group only. A hint check can end the run before anything is locked, and then the promoter
 * objects of all groups are locked together. Under that lock each group is filtered and queued as
 * a promoter queue plus one participant queue per match relation. Matched participants are also
 * locked unless the type's writeofftype is "B". Groups with at least one non-empty match are
 * sorted and written off together through doWriteOff. getMatchObjs logs each relation's result as
 * A, B or C.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.WriteOffBillMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLockUtils;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLocker;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

import org.apache.commons.collections.CollectionUtils;

/**
 * 方法描述: 核销执行器
 */
public class FlowWfGroupExecutor extends AbstractWfGroupExecutor {
    private static final Log logger = LogFactory.getLog(FlowWfGroupExecutor.class);

    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        // The same log info goes to the hint check and to the locker.
        WriteOffNLogInfo logInfo=getExecuteContext().getWriteOffLogByTypeId(getTypeConfig().getId());
        //这是一个组内相同的字段信息
        WriteOffMatchGroup wfMatchGroup = matchGroups.get(0);
        WriteOffBillConfig billTypeConfig = wfMatchGroup.getBillTypeConfig();
        List<MatchRelationConfig> relationConfigs = this.getMatchRule(wfMatchGroup).getByPromoter(billTypeConfig.getBillAlias());

        //1.检查所有的 hint匹配的结果为空的，不要执行核销方案直接 return;
        if(!checkHintMatch(logInfo, wfMatchGroup, relationConfigs)){
            return;
        }

        //查询所有的stream,进行加锁
        List<WriteOffObject> allObjs = new ArrayList<>(16);
        // Promoters from all groups are collected before matching so one locker covers them from
        // the start.
        for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
            //获取推方下的所有的单据
            List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
            allObjs.addAll(writeOffObjects);
        }

        // try-with-resources closes the locker after doWriteOff or on an exception, and that
        // includes the participant locks added through doLock.
        try(BizLocker locker = BizLocker.create(BizLockUtils.getLockWfBill(allObjs, true),logInfo)){
            List<WriteOffQueueGroup> queues = new ArrayList<>(16);
            for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
                WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(writeOffMatchGroup);
                //获取推方下的所有的单据
                List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
                //筛选过滤一遍条件筛选
                WfPluginExtFactory.filterCondition(writeOffObjects, this.getTypeConfig());
                //过滤后无数据则跳过
                if (CollectionUtils.isEmpty(writeOffObjects)) {
                    continue;
                }
                //创建对应的核心匹配队列
                List<WriteOffObject> promoters = this.createInitQueue(writeOffMatchGroup, relationConfigs);
                queueGroup.createPromoterQueue(promoters);

                // Set to true by any relation with results; a group where every relation matched
                // nothing is left out of queues.
                boolean isMatched = Boolean.FALSE;
                for (int i = 0; i < relationConfigs.size(); i++) {
                    MatchRelationConfig relationConfig = relationConfigs.get(i);
                    //获取要匹配的数据
                    List<WriteOffObject> matchObjects = this.getMatchObjs(writeOffMatchGroup, relationConfig);
                    // Validation and locking run only for non-empty results, but
                    // createParticipantQueue below runs for every relation, keeping one
                    // participant queue per relation.
                    if (CollectionUtils.isNotEmpty(matchObjects)) {
                        this.getExecuteContext().getPluginFactory().createMatchPluginProxy(getTypeConfig(), relationConfig.getMatchRuleConfig()).matchObjectDataValidate(matchObjects, promoters);
                        //业务锁定
                        if (!"B".equals(writeOffMatchGroup.getTypeConfig().getObj().getString("writeofftype"))) {
                            locker.doLock(BizLockUtils.getLockWfBill(matchObjects, false));
                        }
                        isMatched = Boolean.TRUE;
                    }
                    queueGroup.createParticipantQueue(matchObjects);
                }
                if (!isMatched) {
                    continue;
                }
                queueGroup.sort();
                queues.add(queueGroup);
            }
            // All kept groups go to doWriteOff in one call, which takes scheme and share rule
            // settings from the first group.
            if (!queues.isEmpty()) {
                this.doWriteOff(queues);
            }
        }
    }

    /**
     * 检查 hint匹配规则的匹配结果是否为空，如果所有匹配的结果都为空，
     * 直接结束此次核销方案不往下执行
     * @param logInfo 核销日志
     * @param wfMatchGroup 匹配组
     * @param relationConfigs 匹配关系配置
     * @return  有一个匹配关系未启用hint或hint匹配的结果不为空返回true,否则返回false;
     */
    private boolean checkHintMatch(WriteOffNLogInfo logInfo,WriteOffMatchGroup wfMatchGroup,List<MatchRelationConfig> relationConfigs){
        // Scans relations in order and returns true at the first one that has no target bill
        // config, has hint off for its target alias, or has hint data. It returns false only when
        // every relation is on hint with no data, and an empty relation list also gives false.
        // Example: with relation one on hint and empty, and relation two with hint off, relation
        // one is logged as B and relation two returns true.
        for (MatchRelationConfig config : relationConfigs) {
            Long matchId = config.getMatchId();
            WriteOffBillConfig targetConfig = getTypeConfig().getBillConf(config.getTargetBillTypeKey());
            HintDataMatcher hintDataLoader = getHolder().getHintDataLoader();
            if (targetConfig == null || !(hintDataLoader.isOnHint(matchId, targetConfig.getBillAlias()))){
                return true;
            }
            if (!hintDataLoader.isNoMatchData(matchId, targetConfig.getBillAlias())) {
                //只要有一个匹配规则命中且匹配结果不为空，那么后续仍需要走匹配流程
                return true;
            }
            // Each empty hint relation writes a B log with an empty match list before the loop
            // moves on, so the log stays even if a later relation returns true.
            logInfo.setMatchLogsInfo(wfMatchGroup, Collections.emptyList(), config.getTargetBillType(), hintDataLoader.getWriteOffMatchConditionInfos(matchId, targetConfig.getBillAlias()), "B");
            logger.info(String.format("【%s】核销平台查询Hint匹配单据【%s】结果为空。", getTypeConfig().getName(), targetConfig.getBillName()));
        }
        return false;
    }

    /**
     * 方法描述: 获取要匹配的对应单据
     *
     * @param writeOffMatchGroup 匹配组
     * @param relationConfig 匹配关系配置
     * @return 匹配到的单据
     */
    protected List<WriteOffObject> getMatchObjs(WriteOffMatchGroup writeOffMatchGroup, MatchRelationConfig relationConfig) {
        //获取要核销的参与方数据
        WriteOffBillMatcher writeOffBillMatcher = WriteOffBillMatcher.create(writeOffMatchGroup, relationConfig, this.getExecuteContext(), this.getHolder());
        //匹配失败的提示信息
        String failInfo = EngineLang.matchBillFail(writeOffMatchGroup, relationConfig);
        //核销日志
        WriteOffNLogInfo logInfo=getExecuteContext().getWriteOffLogByTypeId(writeOffMatchGroup.getTypeConfig().getId());
        // The timing covers only executeMatch and is logged in milliseconds.
        long start =  System.currentTimeMillis();
        List<WriteOffObject> matchObjects = writeOffBillMatcher.executeMatch();
        long end=  System.currentTimeMillis();
        logger.info("匹配的时间:"+(end-start)+"ms");
        List<WriteOffMatchConditionInfo> matchConditionInfos = writeOffBillMatcher.getWriteOffMatchConditionInfos();
        // When nothing matches, failure info is recorded against the group's promoters and the log
        // status is B.
        if (matchObjects.isEmpty()) {
            getExecuteContext().getExecuteInfo().addInfo(writeOffMatchGroup.getWriteOffObjects(), failInfo);
            logInfo.setMatchLogsInfo(writeOffMatchGroup,matchObjects,relationConfig,matchConditionInfos,writeOffBillMatcher.getMatchConditionQFilter(),"B");
            return matchObjects;
        }
        //筛选过滤一遍条件筛选
        WfPluginExtFactory.filterCondition(matchObjects, this.getTypeConfig());
        if (matchObjects.isEmpty()) {
            getExecuteContext().getExecuteInfo().addInfo(writeOffMatchGroup.getWriteOffObjects(), failInfo);
            logInfo.setMatchLogsInfo(writeOffMatchGroup,matchObjects,relationConfig,matchConditionInfos,writeOffBillMatcher.getMatchConditionQFilter(),"C");
            return matchObjects;
        }
        // A is logged only when objects remain after filtering.
        logInfo.setMatchLogsInfo(writeOffMatchGroup,matchObjects,relationConfig,matchConditionInfos,writeOffBillMatcher.getMatchConditionQFilter(),"A");

        return matchObjects;

    }

    /**
     * 方法描述: 获取发起方数据
     *
     * @param writeOffMatchGroup 匹配组
     * @param relationConfigs 匹配关系配置
     * @return 发起方单据
     */
    protected List<WriteOffObject> createInitQueue(WriteOffMatchGroup writeOffMatchGroup, List<MatchRelationConfig> relationConfigs) {
        // Promoters are the group's own objects; a subclass can override this to build a different
        // initial queue.
        return writeOffMatchGroup.getWriteOffObjects();

    }
}
