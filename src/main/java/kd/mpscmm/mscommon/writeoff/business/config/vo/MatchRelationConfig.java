/*
 * Wraps one match relation row and the match rule that owns it, building its condition configs
 * when constructed. buildMatchRuleFilter turns the source values of the first object in a group
 * into one filter per condition, for querying the target bill. A condition can produce an id "in"
 * filter for large-text matches, an empty or always-false filter for empty values, or an ordinary
 * comparison filter.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * 匹配关系（msmod_matchrule.matchrelateentry 行）：发起方单据与匹配方单据及其匹配条件
 */
public class MatchRelationConfig {

    private final MatchRuleConfig matchRuleConfig;

    private final DynamicObject obj;

    private final List<MatchConditionConfig> matchConditionConfigs = new ArrayList<>(4);

    MatchRelationConfig(MatchRuleConfig matchRuleConfig, DynamicObject obj) {
        this.matchRuleConfig = matchRuleConfig;
        this.obj = obj;
        // The entity keys are resolved once here and passed to every condition, so each condition
        // can look up its fields' metadata.
        String srcEntity = getSrcBillType();
        String targetEntity = getTargetBillType();
        for (DynamicObject conditionEntry : obj.getDynamicObjectCollection("matchcditsubentry")) {
            matchConditionConfigs.add(new MatchConditionConfig(conditionEntry, srcEntity, targetEntity));
        }
    }

    private String getEntity(String billAliasKey) {
        // Follows the alias reference to its wfbill and returns that entity's number.
        return obj.getDynamicObject(billAliasKey).getDynamicObject("wfbill").getString("number");
    }

    /**
     * 匹配关系id
     */
    public Long getMatchId() {
        return obj.getLong("id");
    }

    public String getSrcBillTypeKey() {
        return String.valueOf(obj.getDynamicObject("srcbilltype").getPkValue());
    }

    public String getSrcBillType() {
        return getEntity("srcbilltype");
    }

    public String getTargetBillTypeKey() {
        return String.valueOf(obj.getDynamicObject("targetbilltype").getPkValue());
    }

    public String getTargetBillType() {
        return getEntity("targetbilltype");
    }

    public MatchRuleConfig getMatchRuleConfig() {
        return matchRuleConfig;
    }

    public List<MatchConditionConfig> getMatchConditionConfigs() {
        return matchConditionConfigs;
    }

    /**
     * 按分组中核销对象的来源字段值构建匹配方的过滤条件（同一分组的匹配字段值相同）
     *
     * @param group 匹配分组
     * @param wfCalcFieldIdName 匹配方核销对象主键字段
     */
    public List<IWFFilter> buildMatchRuleFilter(WriteOffMatchGroup group, String wfCalcFieldIdName) {
        List<IWFFilter> filters = new ArrayList<>(matchConditionConfigs.size());
        List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
        // An empty group yields a single always-false filter, so the target query matches nothing
        // rather than running without restriction.
        if (writeOffObjects.isEmpty()) {
            filters.add(FilterFactory.createFalse());
            return filters;
        }
        // Only the first object's values are read. The filters therefore assume every object in
        // the group shares the values of the matched fields.
        WriteOffObject srcObject = writeOffObjects.get(0);
        for (MatchConditionConfig config : matchConditionConfigs) {
            Object value = MatchConditionConfig.toMatchValue(srcObject.getValue(config.getSrcBillFieldKey()));
            AbstractWFFilter filter;
            if (config.isLargeTextMatch()) {
                // 来源大文本存放匹配方的id，按id匹配
                filter = new WFMatchFilter(wfCalcFieldIdName, "in", parseIds(value));
            } else if (config.checkEmptyValue(value)) {
                // For an empty source value, the match is on empty target values when emptyequal
                // is set; otherwise the condition can never match.
                filter = config.getEmptyEqual()
                        ? FilterFactory.createEqualsEmpty(config.getTargetBillFieldKey(), config.getTargetPropType())
                        : FilterFactory.createFalse();
            } else {
                filter = FilterFactory.create(getTargetBillType(), config.getTargetBillFieldKey(), config.getComparison(), value);
            }
            // Every filter carries the target key, the comparison and the source value as a
            // String, which is "null" when the value is null.
            filter.setInfo(new WriteOffMatchConditionInfo(config.getTargetBillFieldKey(), config.getComparison(), String.valueOf(value)));
            filters.add(filter);
        }
        return filters;
    }

    private static Set<Long> parseIds(Object value) {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (value != null) {
            // Splits on runs of non-digits. For example, "12,34;x56" gives 12, 34 and 56, and the
            // empty leading token from ",7" is skipped. A minus sign is dropped as a separator,
            // and a run of more than 19 digits makes Long.valueOf throw NumberFormatException.
            for (String id : String.valueOf(value).split("[^0-9]+")) {
                if (!id.isEmpty()) {
                    ids.add(Long.valueOf(id));
                }
            }
        }
        // With no ids found, the set holds 0, so the "in" filter still has a value.
        if (ids.isEmpty()) {
            ids.add(0L);
        }
        return ids;
    }
}
