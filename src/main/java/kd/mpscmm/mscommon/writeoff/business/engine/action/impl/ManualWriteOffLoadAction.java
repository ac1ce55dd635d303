/*
 * Loads the configs for the one write-off type chosen on the workbench, then its schemes and
 * record configs, and merges the workbench's extension params into each loaded type so write-off
 * extension plugins can read them.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.Collections;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;

/**
 * 手工核销加载配置：工作台所选核销类别及其方案、核销记录映射与分组，工作台扩展参数并入核销类别扩展参数
 */
public class ManualWriteOffLoadAction extends FlowWriteOffLoadAction {

    @Override
    protected void doAction() {
        AbstractManualReqParam reqParam = (AbstractManualReqParam) getExecuteContext().getReqParam();
        WriteOffConfigManager configManager = getExecuteContext().getConfigManager();
        // Schemes and record configs are loaded for the ids loadWriteOffTypes returns, not for the
        // requested id, so a type it does not return gets nothing loaded.
        Set<Long> typeIds = loadWriteOffTypes(configManager, Collections.singleton(reqParam.getWriteOffTypeId()));
        loadSchemes(configManager, typeIds);
        loadRecordConfigs(configManager, typeIds);
        // 工作台扩展参数传给核销扩展插件
        for (Long typeId : typeIds) {
            // putAll lets a workbench param replace a type param that has the same key.
            configManager.getWfTypeConfigById(typeId).getWfExtParams().putAll(reqParam.getExtParams());
        }
    }
}
