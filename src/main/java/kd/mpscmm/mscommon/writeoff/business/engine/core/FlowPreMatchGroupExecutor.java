/*
 * Builds participant queues for each match group without locking or writing off, and stores the
 * queued candidates as pre-match rows in the type context under the scheme id and group key. Each
 * group is filtered by the extension conditions and skipped when nothing remains. Then every match
 * relation for the promoter's bill alias is matched through getMatchObjs, validated by the match
 * plugin and queued. The sorted queues are turned into row maps by addPreMatchData. Unlike the
 * parent's doExecute, no hint check runs and the promoters are not put in a promoter queue.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

public class FlowPreMatchGroupExecutor extends FlowWfGroupExecutor {
    private static final Log logger = LogFactory.getLog(FlowPreMatchGroupExecutor.class);


    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {

        for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
            WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(writeOffMatchGroup);
            WriteOffExecuteContext executeContext = getExecuteContext();
            //获取要核销这单据的类型
            WriteOffBillConfig billTypeConfig = writeOffMatchGroup.getBillTypeConfig();
            // The rule is resolved separately for each group, not once from the first group as in
            // the parent.
            List<MatchRelationConfig> relationConfigs = this.getMatchRule(writeOffMatchGroup).getByPromoter(billTypeConfig.getBillAlias());
            //推单数据
            List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
            //筛选过滤一遍条件筛选
            WfPluginExtFactory.filterCondition(writeOffObjects, writeOffMatchGroup.getTypeConfig());
            //过滤后无数据则跳过
            if (CollectionUtils.isEmpty(writeOffObjects)) {
                continue;
            }

            //获取发起方数据
            List<WriteOffObject> promoters = createInitQueue(writeOffMatchGroup, relationConfigs);
            for (int i = 0; i < relationConfigs.size(); i++) {
                MatchRelationConfig relationConfig = relationConfigs.get(i);
                //获取要匹配的数据
                List<WriteOffObject> matchObjects = this.getMatchObjs(writeOffMatchGroup, relationConfig);
                this.getExecuteContext().getPluginFactory().createMatchPluginProxy(getTypeConfig(), relationConfig.getMatchRuleConfig()).matchObjectDataValidate(matchObjects, promoters);
                queueGroup.createParticipantQueue(matchObjects);
            }
            queueGroup.sort();
            /**
             * 设置是否写日志
             */
            executeContext.addParam("isWriteLog",Boolean.TRUE);
            //方案数据的匹配数据写入
            addPreMatchData(queueGroup, writeOffMatchGroup, executeContext);
        }
    }

    private void addPreMatchData(WriteOffQueueGroup dispatcher, WriteOffMatchGroup writeOffMatchGroup, WriteOffExecuteContext executeContext) {
        //参与者得到数据
        List<IWriteOffQueue> candidateQueues = dispatcher.getCandidateQueues();
        List<List<Map<String, Object>>> preMatchResult = new ArrayList<>(16);
        for (IWriteOffQueue queue : candidateQueues) {
            // Each queue becomes one inner list of rows, so preMatchResult keeps the order of the
            // candidate queues.
            List<WriteOffObjectBase> writeOffObjectBases = queue.peekAll();
            //匹配单据、编号、id，类型：核销单据本身为0，否则为1
            List<Map<String, Object>> matchRows = writeOffObjectBases.stream().map(n -> {
                Map<String, Object> matchRow = new HashMap<>(8);
                matchRow.put("matchbill", n.getWfBillEntity());
                matchRow.put("matchobjbillno", n.getWfBillBillNo());
                // The type defaults to "1" and becomes "0" when the object's key equals its
                // write-off bill key. For example, pk 100 with write-off bill pk 100 gives "0",
                // and pk 101 gives "1".
                matchRow.put("matchobjtype", "1");
                if (n.getWriteOffBillPk().equals(n.getPkValue())) {
                    matchRow.put("matchobjtype", "0");
                }
                matchRow.put("matchobjbillid", n.getPkValue());
                //当前核销数量
                matchRow.put("curmatchnum", n.getCurWriteOffNumber());
                //核销数量
                matchRow.put("matchnum", n.getWriteOffNumber());
                return matchRow;
            }).collect(Collectors.toList());
            preMatchResult.add(matchRows);
        }
        // The type context is looked up by the group's type config id rather than taken from
        // getHolder.
        WriteOffTypeContext typeContext = executeContext.getTypeContext(writeOffMatchGroup.getTypeConfig().getId());

        Map<String, List<List<Map<String, Object>>>> groupMatchData = new HashMap<>(16);
        //pk = 方案Id, list数据。
        Long schemeId = writeOffMatchGroup.getSchemeConfig().getId();
        // Each call passes a new single-entry map from group key to rows, together with the scheme
        // id.
        groupMatchData.put(writeOffMatchGroup.getGroupKey(), preMatchResult);
        typeContext.addMatchParams(schemeId, groupMatchData);
    }
}
