/*
 * Collects match rule ids from every loaded scheme, loads the enabled rules into the config
 * manager, and registers the fields each rule compares. For each match condition, the source field
 * is registered on the relation's source bill type and the target field on its target bill type. A
 * rule that is disabled or not returned by the query adds neither config nor fields.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;

/**
 * 加载已加载方案所用的启用的匹配规则，并登记匹配字段；已禁用或删除的规则在取用时报错
 */
public class LoadMatchRuleAction extends AbstractWriteOffAction {

    @Override
    protected void doAction() {
        WriteOffConfigManager configManager = getExecuteContext().getConfigManager();
        Set<Long> matchRuleIds = new HashSet<>(16);
        for (SchemeConfig schemeConfig : configManager.getAllSchemeConfigs()) {
            // Schemes marked no-condition are skipped, and so are rule ids of 0, which mean no
            // rule. A rule shared by several schemes is collected once through the set.
            if (!schemeConfig.isNoCondition() && schemeConfig.getMatchRuleId() != 0L) {
                matchRuleIds.add(schemeConfig.getMatchRuleId());
            }
        }
        // No rule ids means no query and no field registration.
        if (matchRuleIds.isEmpty()) {
            return;
        }
        BillFieldInfoManager fieldInfo = getExecuteContext().getBillFieldInfo();
        Map<Object, DynamicObject> matchRules = BusinessDataServiceHelper.loadFromCache("msmod_matchrule",
                new QFilter("id", "in", matchRuleIds).toArray());
        for (DynamicObject matchRule : matchRules.values()) {
            if (!FlowWriteOffLoadAction.isEnable(matchRule)) {
                continue;
            }
            MatchRuleConfig ruleConfig = MatchRuleConfig.build(matchRule);
            configManager.addMatchRuleConfig(ruleConfig);
            for (MatchRelationConfig relationConfig : ruleConfig.getRelationConfigs()) {
                for (MatchConditionConfig conditionConfig : relationConfig.getMatchConditionConfigs()) {
                    BillSelectFieldLoadAction.addSelectField(fieldInfo, relationConfig.getSrcBillType(), conditionConfig.getSrcBillFieldKey());
                    // For a large-text match, only the source field is registered and the target
                    // field is not.
                    if (!conditionConfig.isLargeTextMatch()) {
                        BillSelectFieldLoadAction.addSelectField(fieldInfo, relationConfig.getTargetBillType(),
                                conditionConfig.getTargetBillFieldKey());
                    }
                }
            }
        }
    }
}
