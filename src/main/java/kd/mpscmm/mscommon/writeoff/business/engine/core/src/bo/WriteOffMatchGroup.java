/*
 * Holds one group of write-off objects ready for matching, together with its type, bill, scheme
 * and optional share-rule configs, its match keys and its group key. build fills in the configs,
 * an empty match-key list and the given objects. doClone copies the settings into a new group, and
 * getWriteOffFieldKey takes the field info from the share-rule numerator when a share-rule bill
 * config is set, otherwise from the bill's write-off column config.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public class WriteOffMatchGroup extends WriteOffBillGroup {

    /**
     * 流程单据操作配置
     */
    private WorkflowBillOperateConfig wfFlowConfig;

    /**
     * 份摊规则配置
     */
    private ShareRuleConfig shareRuleConfig;

    /**
     * When this is non-null, getWriteOffFieldKey reads field info from its numerator instead of
     * the bill config.
     */
    private ShareRuleBillConfig shareRuleBillConfig;
    /**
     * 方案配置
     */
    private SchemeConfig schemeConfig;
    /**
     * 方案上下文配置
     */
    private SchemeContextConfig schemeContextConfig;
    /**
     * 匹配键值数据
     */
    private List<Object> matchKeys;
    /**
     * 单据分组键
     */
    private String groupKey;

    /**
     * Match keys start as an empty list, not null, and the objects are added through the inherited
     * addWriteOffObjects.
     */
    public static WriteOffMatchGroup build(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, SchemeConfig schemeConfig, List<WriteOffObject> writeOffObjects) {
        WriteOffMatchGroup writeOffGroup = new WriteOffMatchGroup();
        writeOffGroup.setTypeConfig(typeConfig);
        writeOffGroup.setBillTypeConfig(billConfig);
        writeOffGroup.setSchemeConfig(schemeConfig);
        writeOffGroup.setMatchKeys(new ArrayList<Object>(0));
        writeOffGroup.addWriteOffObjects(writeOffObjects);
        return writeOffGroup;
    }

    public SchemeConfig getSchemeConfig() {
        return schemeConfig;
    }

    public void setSchemeConfig(SchemeConfig schemeConfig) {
        this.schemeConfig = schemeConfig;
    }

    public List<Object> getMatchKeys() {
        return matchKeys;
    }

    public void setMatchKeys(List<Object> matchKeys) {
        this.matchKeys = matchKeys;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    /**
     * Sets the rule and its bill config together so they stay paired. setShareRuleConfig changes
     * only the rule.
     */
    public void setShareRuleBillConfig(ShareRuleConfig shareRuleConfig,ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleConfig = shareRuleConfig;
        this.shareRuleBillConfig = shareRuleBillConfig;
    }

    /**
     * The clone holds the same matchKeys list and config references as this group, so edits to
     * that list show in both. wfFlowConfig and shareRuleConfig are not copied, and this method
     * adds no write-off objects.
     */
    public WriteOffMatchGroup doClone(){
        WriteOffMatchGroup newGroup = new WriteOffMatchGroup();
        newGroup.groupKey = this.groupKey;
        newGroup.matchKeys =  this.matchKeys;
        newGroup.schemeConfig = this.schemeConfig;
        newGroup.schemeContextConfig = this.schemeContextConfig;
        newGroup.shareRuleBillConfig = this.shareRuleBillConfig;
        newGroup.setTypeConfig(this.getTypeConfig());
        newGroup.setBillTypeConfig(this.getBillTypeConfig());
        return newGroup;
    }

    /**
     * For groups without a share rule, the bill config's write-off column config must exist, since
     * it is read directly.
     */
    public WFFieldInfo getWriteOffFieldKey(){
        if (shareRuleBillConfig!=null){
            return shareRuleBillConfig.getNumerator().getWfFieldInfo();
        }
        return this.getBillTypeConfig().getWriteOffColumnConfig().getWfFieldInfo();
    }

    public WorkflowBillOperateConfig getWfFlowConfig() {
        return wfFlowConfig;
    }

    public void setWfFlowConfig(WorkflowBillOperateConfig wfFlowConfig) {
        this.wfFlowConfig = wfFlowConfig;
    }

    public ShareRuleConfig getShareRuleConfig() {
        return shareRuleConfig;
    }

    public void setShareRuleConfig(ShareRuleConfig shareRuleConfig) {
        this.shareRuleConfig = shareRuleConfig;
    }
}
