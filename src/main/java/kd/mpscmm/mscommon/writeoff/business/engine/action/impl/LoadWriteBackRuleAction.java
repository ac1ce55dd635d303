/*
 * Gathers the ids of every write-off type in the config manager, queries the write-back rules
 * whose write-off type is among them, and adds each enabled rule as a WriteBackConfig. Unlike the
 * match and share rule loaders, it registers no bill fields.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;

/**
 * 加载已加载核销类别的启用的反写规则
 */
public class LoadWriteBackRuleAction extends AbstractWriteOffAction {

    @Override
    protected void doAction() {
        WriteOffConfigManager configManager = getExecuteContext().getConfigManager();
        Set<Long> typeIds = new HashSet<>(16);
        // Only types already added by the load action are covered; the set removes duplicate ids.
        for (WriteOffTypeConfig typeConfig : configManager.getAllWriteOffTypeConfigs()) {
            typeIds.add(typeConfig.getId());
        }
        // No types means no query. For example, after a flow load that found no configuration,
        // nothing is loaded here.
        if (typeIds.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> writeBackRules = BusinessDataServiceHelper.loadFromCache("msmod_rewriterule",
                new QFilter("writeofftype", "in", typeIds).toArray());
        for (DynamicObject writeBackRule : writeBackRules.values()) {
            // Disabled rules are skipped and are not added to the config manager.
            if (FlowWriteOffLoadAction.isEnable(writeBackRule)) {
                configManager.addWriteBackConfg(WriteBackConfig.build(writeBackRule));
            }
        }
    }
}
