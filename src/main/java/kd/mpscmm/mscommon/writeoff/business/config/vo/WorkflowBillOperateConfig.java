/*
 * Wraps one bill row of the flow write-off settings: the bill, the operations that trigger
 * write-off, its filter expression and the schemes to run. The constructor keeps only scheme
 * sub-rows that name a scheme and sorts them by their "seq" value. As a result,
 * getSchemeContextConfigs hands callers the schemes in execution order.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 流程核销的单据操作配置（msmod_schemeset.msmod_scheme_bill 行）：单据、触发核销的操作、过滤条件与执行的方案
 */
public class WorkflowBillOperateConfig extends AbstractCondtionConfig {

    private final List<SchemeContextFlowConfig> schemeContextConfigs = new ArrayList<>(4);

    WorkflowBillOperateConfig(DynamicObject obj) {
        super(obj);
        for (DynamicObject schemeEntry : obj.getDynamicObjectCollection("subentryentity")) {
            // Sub-rows without a scheme are dropped here, which is what lets
            // SchemeContextFlowConfig read the scheme id without a check.
            if (schemeEntry.getDynamicObject("sub_wf_scheme") != null) {
                schemeContextConfigs.add(new SchemeContextFlowConfig(schemeEntry));
            }
        }
        // Sorting uses each sub-row's own "seq" field rather than collection position. List.sort
        // is stable, so rows with equal seq keep their relative order.
        schemeContextConfigs.sort(Comparator.comparingInt(n -> n.getObj().getInt("seq")));
    }

    @Override
    protected String[] getExpressions() {
        return new String[]{getObj().getString("filterconditiondesc_tag")};
    }

    @Override
    public String getBillType() {
        // Returns the entity number behind the referenced alias, while getBillAlias returns the
        // alias record's key; the two are matched by different callers.
        return getObj().getDynamicObject("writeoffbill").getDynamicObject("wfbill").getString("number");
    }

    public String getBillAlias() {
        return String.valueOf(getObj().getDynamicObject("writeoffbill").getPkValue());
    }

    /**
     * 操作是否触发核销
     */
    public boolean isWriteOffOperation(String op) {
        String ops = getObj().getString("writeoffop");
        // "writeoffop" is treated as a comma-separated list matched exactly. For example,
        // "save,audit" matches "audit" but not " audit" or "aud". An empty or null value matches
        // no operation.
        return StringUtils.isNotEmpty(ops) && Arrays.asList(ops.split(",")).contains(op);
    }

    /**
     * 按顺序执行的方案
     */
    public List<SchemeContextFlowConfig> getSchemeContextConfigs() {
        return schemeContextConfigs;
    }
}
