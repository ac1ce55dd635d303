/*
 * Builds the match groups for a manual write-off run. Each bill config of the write-off type that
 * is not flagged need-generate becomes a WriteOffManualGroup, filtered either by the selected
 * main-field values (ManualWriteOffReqParam) or by the workbench's stored conditions (any other
 * request, cast to ManualAutoWfReqParam). Every group is appended, in config order, to the execute
 * context's shared manual-group list. The first one is then taken out as the promoter, loaded and
 * grouped by the scheme's match rule, and the rest stay in the list as participants. The resulting
 * groups are split again by the scheme's share rule when one is configured.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.util.FilterGridControlUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销单据分组：参与方按工作台顺序，第一方为主方按匹配规则分组，其余各方为参与方手工分组。
 * 手工核销时各方取选中的分录及其本次核销数，手工自动核销时取满足工作台查询条件的数据
 */
public class ManualBillGroupAction extends AbstractBillGroupAction {

    @Override
    protected List<WriteOffMatchGroup> getBillGroup() {
        // The cast is unchecked, so this action can only run with an AbstractManualReqParam; any
        // other request type fails with ClassCastException.
        AbstractManualReqParam reqParam = (AbstractManualReqParam) getExecuteContext().getReqParam();
        WriteOffTypeConfig typeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWriteOffTypeId());
        SchemeContextConfig schemeContextConfig = reqParam.getSchemeContextConfig();
        SchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(schemeContextConfig.getSchemeId(), typeConfig.getId());
        int maxHandleSize = getExecuteContext().getWfParam().getMaxHandleBillSize();
        // This list belongs to the execute context and is filled in place, so the groups left in
        // it after the promoter is removed are the participants later stages see.
        List<WriteOffManualGroup> participants = getExecuteContext().getWriteOffManualGroups();
        // Configs flagged need-generate are skipped, so index i below counts only the kept
        // configs, and the request's value-map list must be aligned to that order.
        List<WriteOffBillConfig> billConfigs = new ArrayList<>(4);
        for (WriteOffBillConfig billConfig : typeConfig.getBillConfigs()) {
            if (!billConfig.isNeedGenerate()) {
                billConfigs.add(billConfig);
            }
        }
        for (int i = 0; i < billConfigs.size(); i++) {
            WriteOffBillConfig billConfig = billConfigs.get(i);
            WriteOffManualGroup group = WriteOffManualGroup.build(typeConfig, billConfig, schemeConfig,
                    getExecuteContext().getBillDataSource());
            List<IWFFilter> filters = new ArrayList<>(4);
            if (reqParam instanceof ManualWriteOffReqParam) {
                List<Map<Object, BigDecimal>> valueMaps = ((ManualWriteOffReqParam) reqParam).getCurMainFieldValueMaps();
                // A missing map yields an empty one, e.g. two maps for three configs leaves the
                // third party with an empty key set in its "in" filter and no amounts.
                Map<Object, BigDecimal> valueMap = i < valueMaps.size() ? valueMaps.get(i) : Collections.emptyMap();
                // The map keys are the selected values of the write-off calc field and restrict
                // the fetch; the BigDecimal values are kept on the group as this run's write-off
                // numbers.
                filters.add(FilterFactory.createQFilter(new QFilter(billConfig.getWfCalcFieldIdName(), "in", valueMap.keySet())));
                group.setCurMainFieldValueMap(valueMap);
            } else {
                // Auto mode: the filters come from the workbench conditions, and when no condition
                // exists for this bill the list stays empty.
                addConditionFilters(filters, billConfig, ((ManualAutoWfReqParam) reqParam).getConditions());
            }
            // The filters and the context's max handle bill size are handed to the group together,
            // before the group joins the shared list.
            group.setFilter(filters, maxHandleSize);
            participants.add(group);
        }
        // 主方：取数后按匹配规则分组，不再作为参与方
        WriteOffManualGroup promoter = participants.remove(0);
        // The promoter's data must be loaded here, because groupPromoter reads its write-off
        // objects straight away.
        promoter.initWriteOffObject(schemeContextConfig.isSingle());
        return groupPromoter(typeConfig, promoter, schemeContextConfig, schemeConfig);
    }

    /**
     * Conditions are keyed by the bill config's obj id as a string; the three filter sources are
     * the serialized page filter and two filter texts parsed against the bill's entity, and any
     * that come back null are dropped.
     */
    private void addConditionFilters(List<IWFFilter> filters, WriteOffBillConfig billConfig,
            Map<String, Map<String, String>> conditions) {
        Map<String, String> condition = conditions.get(String.valueOf(billConfig.getObjId()));
        if (condition == null) {
            return;
        }
        String entity = billConfig.getBillType();
        QFilter[] qFilters = {QFilter.fromSerializedString(condition.get("pageFilter")),
                FilterGridControlUtils.crFilterTextToQfilter(entity, condition.get("wfTypeFilter")),
                FilterGridControlUtils.crFilterTextToQfilter(entity, condition.get("wfTypeCFilter"))};
        for (QFilter qFilter : qFilters) {
            if (qFilter != null) {
                filters.add(FilterFactory.createQFilter(qFilter));
            }
        }
    }

    private List<WriteOffMatchGroup> groupPromoter(WriteOffTypeConfig typeConfig, WriteOffManualGroup promoter,
            SchemeContextConfig schemeContextConfig, SchemeConfig schemeConfig) {
        List<WriteOffObject> writeOffObjects = promoter.getWriteOffObjects();
        // An empty promoter is an error only in two-sided mode; in single mode it is allowed and
        // only the participants are written off.
        if (writeOffObjects.isEmpty() && !schemeContextConfig.isSingle()) {
            throw new KDBizException(EngineLang.mainBillNotExist());
        }
        WriteOffBillConfig billConfig = promoter.getBillTypeConfig();
        List<WriteOffMatchGroup> groups;
        // 无条件匹配，或单边核销未取到主方数据（只核销参与方）时为一组
        if (schemeConfig.isNoCondition() || writeOffObjects.isEmpty()) {
            WriteOffMatchGroup group = WriteOffMatchGroup.build(typeConfig, billConfig, schemeConfig, writeOffObjects);
            group.setSchemeContextConfig(schemeContextConfig);
            groups = new ArrayList<>(Collections.singletonList(group));
        } else {
            // Otherwise the promoter objects are split by the scheme's match rule, with the
            // context's plugin factory passed in for extension hooks.
            MatchRuleConfig matchRuleConfig = getConfigManager().getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeConfig.getId());
            groups = WriteOffGroupHelper.groupByMatchRule(typeConfig, billConfig, schemeContextConfig, schemeConfig,
                    matchRuleConfig, writeOffObjects, getExecuteContext().getPluginFactory());
        }
        // A null share rule means the groups are returned unchanged.
        ShareRuleConfig shareRuleConfig = getConfigManager().getShareRuleConfigById(schemeConfig.getShareRuleId());
        return shareRuleConfig == null ? groups : WriteOffGroupHelper.splitByShareRule(groups, shareRuleConfig);
    }
}
