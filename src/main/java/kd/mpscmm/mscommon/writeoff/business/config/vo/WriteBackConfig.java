/*
 * Wraps a write-back rule record, and build() wraps each "entryentity" row as a
 * WriteBackRuleConfig. getWriteBackRuleConfigs then selects the rows belonging to one bill alias.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销类别的反写规则（msmod_rewriterule）
 */
public class WriteBackConfig extends AbstractObjToWFTypeConfig {

    private final List<WriteBackRuleConfig> ruleConfigs = new ArrayList<>(8);

    private WriteBackConfig(DynamicObject obj) {
        super(obj);
    }

    public static WriteBackConfig build(DynamicObject obj) {
        WriteBackConfig config = new WriteBackConfig(obj);
        for (DynamicObject ruleEntry : obj.getDynamicObjectCollection("entryentity")) {
            config.ruleConfigs.add(new WriteBackRuleConfig(ruleEntry));
        }
        return config;
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }

    /**
     * 单据的反写规则
     */
    public List<WriteBackRuleConfig> getWriteBackRuleConfigs(String billAlias) {
        // Returns a new list on each call, in row order, and empty when no row has the alias. Each
        // row's alias calls equals, so a null argument never matches.
        List<WriteBackRuleConfig> configs = new ArrayList<>(4);
        for (WriteBackRuleConfig ruleConfig : ruleConfigs) {
            if (ruleConfig.getBillAlias().equals(billAlias)) {
                configs.add(ruleConfig);
            }
        }
        return configs;
    }
}
