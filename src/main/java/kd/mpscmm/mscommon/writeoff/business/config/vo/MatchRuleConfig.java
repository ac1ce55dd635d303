/*
 * Wraps a match rule and builds all of its relation configs once, in row order. It answers which
 * relations start from a given bill alias and whether an alias is reached by large-text matching.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配规则配置（msmod_matchrule）
 */
public class MatchRuleConfig {

    private final DynamicObject obj;

    private final List<MatchRelationConfig> relationConfigs = new ArrayList<>(4);

    private MatchRuleConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public static MatchRuleConfig build(DynamicObject obj) {
        MatchRuleConfig config = new MatchRuleConfig(obj);
        for (DynamicObject relationEntry : obj.getDynamicObjectCollection("matchrelateentry")) {
            // Each relation receives this config as its owner, so relations can reach back to the
            // rule.
            config.relationConfigs.add(new MatchRelationConfig(config, relationEntry));
        }
        return config;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Object getObjId() {
        return obj.getPkValue();
    }

    public List<MatchRelationConfig> getRelationConfigs() {
        return relationConfigs;
    }

    /**
     * 以指定单据为发起方的匹配关系
     */
    public List<MatchRelationConfig> getByPromoter(String billAlias) {
        List<MatchRelationConfig> configs = new ArrayList<>(4);
        for (MatchRelationConfig relationConfig : relationConfigs) {
            // Aliases are compared as the String form of their id. The result is a new list, which
            // is empty when no relation starts from billAlias.
            if (relationConfig.getSrcBillTypeKey().equals(billAlias)) {
                configs.add(relationConfig);
            }
        }
        return configs;
    }

    /**
     * 单据作为匹配目标时，是否由来源单大文本按id匹配（此时无法以其为发起方建立核销关系）
     */
    public boolean isTargetDoLargeTextMatch(String billAlias) {
        // Returns true as soon as any relation that targets billAlias has a large-text condition.
        // Relations that only start from the alias are ignored.
        for (MatchRelationConfig relationConfig : relationConfigs) {
            if (relationConfig.getTargetBillTypeKey().equals(billAlias)) {
                for (MatchConditionConfig conditionConfig : relationConfig.getMatchConditionConfigs()) {
                    if (conditionConfig.isLargeTextMatch()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
