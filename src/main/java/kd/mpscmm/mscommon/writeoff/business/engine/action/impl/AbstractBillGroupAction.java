/*
 * Grouping action: subclasses supply the match groups through getBillGroup. doAction adds each
 * group both to the execute context's full list and to the group list of the type context for that
 * group's write-off type id. The execute action later reads both lists, so a group missing from
 * either would not be run.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;

/**
 * 单据分组动作：取得合法的匹配分组，放入核销上下文及所属核销类别上下文
 */
public abstract class AbstractBillGroupAction extends AbstractWriteOffAction {

    protected static final Log log = LogFactory.getLog(AbstractBillGroupAction.class);

    @Override
    protected void doAction() {
        List<WriteOffMatchGroup> groups = getBillGroup();
        WriteOffExecuteContext executeContext = getExecuteContext();
        // Each group is added once per pass, so a duplicate in the returned list is recorded twice
        // in both lists.
        for (WriteOffMatchGroup group : groups) {
            executeContext.getMatchGroups().add(group);
            // The type context is looked up by the type id of the group's config, so one exists
            // for every group's type before this action runs.
            executeContext.getTypeContext(group.getTypeConfig().getId()).getMatchGroup().add(group);
        }
        log.info("核销平台：单据分组数量" + groups.size());
    }

    protected WriteOffConfigManager getConfigManager() {
        return getExecuteContext().getConfigManager();
    }

    protected abstract List<WriteOffMatchGroup> getBillGroup();
}
