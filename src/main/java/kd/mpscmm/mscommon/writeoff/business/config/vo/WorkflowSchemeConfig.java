/*
 * Wraps a flow write-off settings record, and build() creates one WorkflowBillOperateConfig per
 * "msmod_scheme_bill" row in row order. Both lookups scan that list. getBillOperateConfigByOper
 * collects every row for a bill alias whose operations include the given one. isWriteOffOperation
 * only asks whether any row for a bill entity number triggers on the operation, and stops at the
 * first hit.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程核销配置（方案设置 msmod_schemeset）：单据在哪些操作上按哪些方案核销
 */
public class WorkflowSchemeConfig extends AbstractObjToWFTypeConfig {

    private final List<WorkflowBillOperateConfig> billOperateConfigs = new ArrayList<>(16);

    private WorkflowSchemeConfig(DynamicObject obj) {
        super(obj);
    }

    public static WorkflowSchemeConfig build(DynamicObject obj) {
        WorkflowSchemeConfig config = new WorkflowSchemeConfig(obj);
        // Every bill row is wrapped, including rows with no scheme sub-rows; those simply have an
        // empty scheme list.
        for (DynamicObject billEntry : obj.getDynamicObjectCollection("msmod_scheme_bill")) {
            config.billOperateConfigs.add(new WorkflowBillOperateConfig(billEntry));
        }
        return config;
    }

    @Override
    protected String writeOffTypeKey() {
        return "writeofftype";
    }

    public List<WorkflowBillOperateConfig> getBillOperateConfigs() {
        return billOperateConfigs;
    }

    /**
     * 单据在指定操作上的流程核销配置
     */
    public List<WorkflowBillOperateConfig> getBillOperateConfigByOper(String billAlias, String op) {
        // Several rows may match the same alias and operation; they are returned in row order in a
        // new list, which is empty when the operation triggers nothing.
        List<WorkflowBillOperateConfig> configs = new ArrayList<>(4);
        for (WorkflowBillOperateConfig config : billOperateConfigs) {
            if (config.getBillAlias().equals(billAlias) && config.isWriteOffOperation(op)) {
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * 是否有单据实体在指定操作上触发核销
     */
    public boolean isWriteOffOperation(String billEntity, String op) {
        // Matches on the entity number from getBillType rather than the alias, so a hit on any
        // alias row of that entity is enough.
        for (WorkflowBillOperateConfig config : billOperateConfigs) {
            if (config.getBillType().equals(billEntity) && config.isWriteOffOperation(op)) {
                return true;
            }
        }
        return false;
    }
}
