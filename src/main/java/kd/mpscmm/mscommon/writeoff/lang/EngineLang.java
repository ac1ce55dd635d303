/*
 * Supplies the localized message texts for the write-off engine's validation and runtime errors.
 * Each method passes a fixed default text and its resource id to LangUtil, with arguments taken
 * from configuration objects or ids, and gets back the formatted message.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;

/**
 * 核销引擎提示信息
 */
public class EngineLang {

    /**
     * Null-safe number lookup: a missing config object yields an empty string rather than an
     * exception inside message building.
     */
    private static String number(DynamicObject obj) {
        return obj == null ? "" : obj.getString("number");
    }

    public static String wfTypeValidateFail() {
        // Existing translations are looked up by the resource id, so each EngineLang_n id stays
        // paired with its text.
        return LangUtil.load("核销类型配置不存在，可能已禁用、删除或未加载。", "EngineLang_0");
    }

    public static String matchValidateFailBan(String ruleNumber) {
        return LangUtil.load("匹配规则%s已禁用或不可用。", "EngineLang_1", ruleNumber);
    }

    public static String matchValidateFailDelete(Long ruleId) {
        return LangUtil.load("匹配规则（id:%s）已被删除。", "EngineLang_2", ruleId);
    }

    public static String schemeValidateFailBan(String schemeNumber) {
        return LangUtil.load("核销方案%s已禁用。", "EngineLang_3", schemeNumber);
    }

    public static String schemeValidateFailDelete(Long schemeId) {
        return LangUtil.load("核销方案（id:%s）已被删除。", "EngineLang_4", schemeId);
    }

    public static String recordMappingValidateFail() {
        return LangUtil.load("核销记录映射配置不存在。", "EngineLang_5");
    }

    public static String shareRuleValidateFail() {
        return LangUtil.load("分摊规则配置不存在或已禁用。", "EngineLang_6");
    }

    public static String reqBillNotExist(Collection<?> ids) {
        // The id collection is formatted with its toString through %s.
        return LangUtil.load("请求核销的单据%s不存在或不满足条件。", "EngineLang_7", ids);
    }

    public static String writeOffTypeNotMatch(WriteOffTypeConfig typeConfig) {
        // Unlike the number helper, this reads the name directly, so typeConfig must not be null.
        return LangUtil.load("单据不符合核销类型%s的任一单据配置。", "EngineLang_8", typeConfig.getName());
    }

    public static String notFlowSchemeObjs(WorkflowSchemeConfig flowConfig) {
        return LangUtil.load("核销类型（id:%s）的流程核销配置没有可核销对象。", "EngineLang_9", flowConfig.getWriteOffTypeId());
    }

    public static String notMatchFlowSchemeFilter(WorkflowSchemeConfig flowConfig) {
        return LangUtil.load("核销对象不满足核销类型（id:%s）的流程核销配置过滤条件。", "EngineLang_10", flowConfig.getWriteOffTypeId());
    }

    public static String notAllowExecuteNoCondition(SchemeConfig schemeConfig) {
        return LangUtil.load("核销方案%s为无条件方案，流程核销不执行。", "EngineLang_11", schemeConfig.getName());
    }

    public static String matchRuleNotEnable(SchemeConfig schemeConfig) {
        return LangUtil.load("核销方案%s的匹配规则已禁用或已删除。", "EngineLang_12", schemeConfig.getName());
    }

    public static String NotSupportTargetDoLargetTextMatch(MatchRuleConfig matchRuleConfig) {
        // Goes through number(), so a rule without a loaded object shows an empty number instead
        // of failing.
        return LangUtil.load("匹配规则%s中目标单的被匹配字段为大文本且按匹配下限值匹配，无法建立核销关系。", "EngineLang_13",
                number(matchRuleConfig.getObj()));
    }

    public static String noMatchedShareRuleBill(ShareRuleConfig shareRuleConfig) {
        return LangUtil.load("没有满足分摊规则%s的单据。", "EngineLang_14", number(shareRuleConfig.getObj()));
    }

    public static String curWriteOffIsZero(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig) {
        // The two %s placeholders are filled in order: type name first, then bill name.
        return LangUtil.load("核销类型%s单据%s：本次可核销数为0或流程核销已完成。", "EngineLang_15", typeConfig.getName(), billConfig.getBillName());
    }

    public static String writeOffTypeNotFilter(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig) {
        return LangUtil.load("核销对象不满足核销类型%s中单据%s的过滤条件。", "EngineLang_16", typeConfig.getName(), billConfig.getBillName());
    }

    public static String mainBillNotExist() {
        return LangUtil.load("主单据不存在或未选择。", "EngineLang_17");
    }

    /**
     * A null max prints as "null", because String.format renders a null %s argument that way.
     */
    public static String overMaxHandleBillSize(Integer max) {
        return LangUtil.load("单次核销的单据数超过了最大处理数%s。", "EngineLang_18", max);
    }

    public static String matchRuleValidateFail() {
        return LangUtil.load("匹配规则不存在或已禁用。", "EngineLang_19");
    }

    /**
     * The exception argument is not used; the text has no placeholder.
     */
    public static String kdtxCallFail(Exception e) {
        return LangUtil.load("调用最终一致性服务失败。", "EngineLang_20");
    }

    public static String matchBillFail(WriteOffMatchGroup group, MatchRelationConfig relationConfig) {
        // Four placeholders filled in order: scheme name, type name and bill name from the match
        // group, then the relation's target bill type.
        return LangUtil.load("核销方案%s（核销类型%s）：单据%s未匹配到目标单据%s。", "EngineLang_21", group.getSchemeConfig().getName(),
                group.getTypeConfig().getName(), group.getBillTypeConfig().getBillName(), relationConfig.getTargetBillType());
    }

    public static String wfMappingFail(String mappingNumber) {
        return LangUtil.load("核销记录映射%s不存在或已禁用。", "EngineLang_22", mappingNumber);
    }

    public static String demonBillNoDataToMatch(ShareRuleBillConfig billConfig) {
        // The row number comes from the share-rule row's seq field, so getObj() must return a
        // loaded row.
        return LangUtil.load("分摊规则第%s行：分子单据的匹配字段为空，无法匹配分母单据。", "EngineLang_23", billConfig.getObj().getInt("seq"));
    }

    public static String demonBillMatchFail(ShareRuleBillConfig billConfig) {
        return LangUtil.load("分摊规则第%s行：匹配分母单据失败。", "EngineLang_24", billConfig.getObj().getInt("seq"));
    }

    public static String NotCongfigMainField(WriteOffBillConfig billConfig) {
        return LangUtil.load("单据%s未配置核销主字段。", "EngineLang_25", billConfig.getBillName());
    }

    public static String noBotpLink() {
        return LangUtil.load("未找到BOTP关联关系", "EngineLang_26");
    }

    public static String getHintBillFieldFail(String billName, String field) {
        // Positional placeholders (%1$s, %2$s) let a translation reorder bill name and field
        // without changing the call.
        return LangUtil.load("获取单据%1$s的字段%2$s失败。", "EngineLang_27", billName, field);
    }

    public static String unWriteOffFail() {
        return LangUtil.load("反核销校验不通过。", "EngineLang_28");
    }

    public static String writeOffValidateFail() {
        return LangUtil.load("核销校验不通过。", "EngineLang_29");
    }

    public static String plsConfigMatchPlugin(DynamicObject shareRuleEntry) {
        return LangUtil.load("请为分摊规则第%s行配置分母取数插件。", "EngineLang_30", shareRuleEntry.getInt("seq"));
    }

    public static String mergeValidateFail() {
        return LangUtil.load("自动生成单据无法合单：单据未配置核销主字段。", "EngineLang_31");
    }

    public static String overQueryBillSize(String entityNumber, int max) {
        // entityNumber fills the first placeholder and max the second, e.g. a bill number with 500
        // reads as that bill reaching 500 rows.
        return LangUtil.load("单据%s的查询结果达到最大显示数%s，仅显示前面的数据。", "EngineLang_32", entityNumber, max);
    }

    public static String billLocked(String bill) {
        return LangUtil.load("单据%s正在核销中，请稍后再试。", "EngineLang_33", bill);
    }

    public static String recordTemplateNotSupport(String recordNum) {
        return LangUtil.load("核销记录%s不是左右、上下游或主辅核销记录模板。", "EngineLang_34", recordNum);
    }

    public static String kdtxPluginCreateFail(String pluginClass) {
        return LangUtil.load("核销分布式事务插件%s无法创建。", "EngineLang_35", pluginClass);
    }
}
