/*
 * Collects share rule ids from every loaded scheme and loads the enabled rules into the config
 * manager. For each share bill of a rule, it registers the bill's condition fields. It also
 * registers the calculation and condition fields of the numerator and denominator on their own
 * bill entities, and the source fields of the denominator match config on the numerator's bill
 * entity. Each key goes through addSelectField, so unknown keys are dropped.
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
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;

/**
 * 加载已加载方案所用的启用的分摊规则，并登记分子单据的取数字段（含匹配分母单据的来源字段）
 */
public class LoadShareRuleAction extends AbstractWriteOffAction {

    @Override
    protected void doAction() {
        WriteOffConfigManager configManager = getExecuteContext().getConfigManager();
        Set<Long> shareRuleIds = new HashSet<>(16);
        for (SchemeConfig schemeConfig : configManager.getAllSchemeConfigs()) {
            // A share rule id of 0 means the scheme has no share rule; duplicates collapse in the
            // set.
            if (schemeConfig.getShareRuleId() != 0L) {
                shareRuleIds.add(schemeConfig.getShareRuleId());
            }
        }
        // No share rules means no query and no field registration.
        if (shareRuleIds.isEmpty()) {
            return;
        }
        BillFieldInfoManager fieldInfo = getExecuteContext().getBillFieldInfo();
        Map<Object, DynamicObject> shareRules = BusinessDataServiceHelper.loadFromCache("msmod_sharerule",
                new QFilter("id", "in", shareRuleIds).toArray());
        for (DynamicObject shareRule : shareRules.values()) {
            // Disabled rules are skipped, so they add neither config nor fields.
            if (!FlowWriteOffLoadAction.isEnable(shareRule)) {
                continue;
            }
            ShareRuleConfig shareRuleConfig = ShareRuleConfig.build(shareRule);
            configManager.addShareRuleConfig(shareRuleConfig);
            for (ShareRuleBillConfig billConfig : shareRuleConfig.getShareBillConfigs()) {
                String entity = billConfig.getBillType();
                // Condition fields of the share bill are registered on the share bill's own type.
                BillSelectFieldLoadAction.addSelectFields(fieldInfo, entity, billConfig.getConditionFields());
                // 分子、分母的取数字段登记在各自的分摊单据上
                for (DenominatorConfig share : new DenominatorConfig[]{billConfig.getNumerator(), billConfig.getDenominator()}) {
                    // A null numerator or denominator is skipped, so a share bill with only one of
                    // them registers fields for that one alone.
                    if (share != null) {
                        WFFieldInfo wfFieldInfo = share.getWfFieldInfo();
                        // Fields are registered on the entity named by the numerator or
                        // denominator, which can differ from the share bill type.
                        BillSelectFieldLoadAction.addSelectField(fieldInfo, share.getBillEntity(), wfFieldInfo.getWfCalcFieldIdName());
                        BillSelectFieldLoadAction.addSelectFields(fieldInfo, share.getBillEntity(), wfFieldInfo.getMainFieldCalClass().calNeedFields());
                        BillSelectFieldLoadAction.addSelectFields(fieldInfo, share.getBillEntity(), share.getConditionFields());
                    }
                }
                // 分母取第三方单据时，匹配第三方单据的来源字段从分子单据的核销对象上取
                if (billConfig.getDenomMatchConfigs() != null) {
                    // getSrcConfigs is a collection of field keys here, and each one is registered
                    // on the numerator's entity.
                    BillSelectFieldLoadAction.addSelectFields(fieldInfo, billConfig.getNumerator().getBillEntity(),
                            billConfig.getDenomMatchConfigs().getSrcConfigs());
                }
            }
        }
    }
}
