/*
 * Builds flow-mode execution parameters for one scheme sub-row of a bill-operation entry. The
 * constructor fixes the mode to "1" and copies the scheme id and the unilateral, whole, last-whole
 * and only-equals flags from the row.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 流程核销时方案的执行参数（方案设置中方案子分录行）
 */
public class SchemeContextFlowConfig extends SchemeContextConfig {

    /** 核销模式：流程核销 **/
    private static final String WF_MODE_FLOW = "1";

    private final DynamicObject obj;

    SchemeContextFlowConfig(DynamicObject obj) {
        this.obj = obj;
        // Requires "sub_wf_scheme" to be set; the caller in WorkflowBillOperateConfig skips rows
        // where it is null.
        setSchemeId(obj.getDynamicObject("sub_wf_scheme").getLong("id"));
        setWfMode(WF_MODE_FLOW);
        setSingle(obj.getBoolean("sub_unilateral"));
        setWhole(obj.getBoolean("sub_whole"));
        setLastWhole(obj.getBoolean("sub_lastwhole"));
        setOnlyEquals(obj.getBoolean("sub_onlyequals"));
    }

    public DynamicObject getObj() {
        return obj;
    }
}
