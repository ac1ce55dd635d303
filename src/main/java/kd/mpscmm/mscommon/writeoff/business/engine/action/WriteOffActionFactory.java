/*
 * Builds the two ordered action chains that WriteOffActionProcessor runs, one for flow write-off
 * and one for manual write-off. Each chain starts with its own load action and ends with its own
 * group and execute actions, and both share the same middle part from build. The order matters
 * because the match and share rule loaders read scheme configs, the write-back loader reads type
 * configs, and field registration reads all of these from the config manager filled by earlier
 * actions.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.BillSelectFieldLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowBillWfExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowWriteOffLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadMatchRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadShareRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadWriteBackRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualBillWfExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualWriteOffLoadAction;

/**
 * 核销动作链工厂
 */
public class WriteOffActionFactory {

    /**
     * The constructor is private because callers use only the static factory methods.
     */
    private WriteOffActionFactory() {
    }

    /**
     * 流程核销：加载配置、单据分组、执行核销
     */
    public static List<AbstractWriteOffAction> getFlowConfigLoadActions() {
        // New action instances are created on every call because each action keeps its run's
        // context in a field, so two runs never share an instance.
        return build(new FlowWriteOffLoadAction(), new FlowBillGroupAction(), new FlowBillWfExecuteAction());
    }

    /**
     * 手工核销（含手工自动核销、单边核销）：加载所选核销类别配置、参与方分组、执行核销
     */
    public static List<AbstractWriteOffAction> getManualActions() {
        return build(new ManualWriteOffLoadAction(), new ManualBillGroupAction(), new ManualBillWfExecuteAction());
    }

    /**
     * 加载核销类别配置后，加载匹配、反写、分摊规则及单据取数字段，再分组、执行核销
     */
    private static List<AbstractWriteOffAction> build(AbstractWriteOffAction loadAction,
            AbstractWriteOffAction groupAction, AbstractWriteOffAction executeAction) {
        // A new list is made for each chain, and the capacity of 16 covers the seven actions
        // added. For example, the flow chain runs FlowWriteOffLoadAction, then the match,
        // write-back and share rule loaders, then BillSelectFieldLoadAction, then
        // FlowBillGroupAction, then FlowBillWfExecuteAction.
        List<AbstractWriteOffAction> actions = new ArrayList<>(16);
        actions.add(loadAction);
        actions.add(new LoadMatchRuleAction());
        actions.add(new LoadWriteBackRuleAction());
        actions.add(new LoadShareRuleAction());
        actions.add(new BillSelectFieldLoadAction());
        actions.add(groupAction);
        actions.add(executeAction);
        return actions;
    }
}
