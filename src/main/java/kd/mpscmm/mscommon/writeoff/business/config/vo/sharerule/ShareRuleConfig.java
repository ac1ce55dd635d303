/*
 * Holds a full share-rule configuration. init builds one ShareRuleBillConfig per entryentity row,
 * in row order, so an exception from any row's build stops the whole build. Lookups return a bill
 * config either as the first one whose checkCondtion accepts a write-off object or by its id, and
 * return null when none fits. writeOffTypeKey tells the base class which field holds the write-off
 * type.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractObjToWFTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @description 分摊规则配置
 */
public class ShareRuleConfig extends AbstractObjToWFTypeConfig{

    private List<ShareRuleBillConfig> billConfigs = new ArrayList<>(16);

    public static ShareRuleConfig build(DynamicObject obj) {
        ShareRuleConfig config = new ShareRuleConfig(obj);
        config.init();
        return config;
    }

    private ShareRuleConfig(DynamicObject obj) {
        super(obj);
    }

    private void init() {
        DynamicObjectCollection entires = this.getObj().getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entires) {
            ShareRuleBillConfig srBillConfig = ShareRuleBillConfig.build(entry);
            this.billConfigs.add(srBillConfig);
        }
    }

    /**
     * Unwraps to WriteOffObjectBase so that both overloads share one search.
     */
    public ShareRuleBillConfig getShareBillConifg(WriteOffObject wfObj) {
        return this.getShareBillConifg(wfObj.getWriteOffObjectBase());
    }

    public ShareRuleBillConfig getShareBillConifg(WriteOffObjectBase wfObj) {

        // The first accepting config wins, so when conditions overlap the earlier row is chosen.
        for (ShareRuleBillConfig shareRuleBillConfig : billConfigs) {
            if (shareRuleBillConfig.checkCondtion(wfObj)) {
                return shareRuleBillConfig;
            }
        }

        return null;
    }

    public ShareRuleBillConfig getShareBillConfig(Long billConfigId) {
        for (ShareRuleBillConfig shareRuleBillConfig : billConfigs) {
            // A null billConfigId matches nothing and yields null, while a config whose id is null
            // throws NullPointerException here.
            if (shareRuleBillConfig.getObjId().equals(billConfigId)) {
                return shareRuleBillConfig;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes to it affect later lookups.
     */
    public List<ShareRuleBillConfig> getShareBillConfigs() {
        return billConfigs;
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }
}
