/*
 * Loads configs for a given set of write-off types when no request bill drives the run, loading
 * schemes and record configs only for the types that were actually loaded.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;

/**
 * 按核销类别加载配置（没有请求单据操作时，如按方案检查单据的匹配结果）：启用的核销类别及其方案、核销记录映射与分组
 */
public class TypeWriteOffLoadAction extends FlowWriteOffLoadAction {

    private final Set<Long> typeIds;

    public TypeWriteOffLoadAction(Set<Long> typeIds) {
        this.typeIds = typeIds;
    }

    @Override
    protected void doAction() {
        WriteOffConfigManager configManager = getExecuteContext().getConfigManager();
        // Later steps use loadedIds rather than the constructor's set, so requested types that are
        // not returned are skipped.
        Set<Long> loadedIds = loadWriteOffTypes(configManager, typeIds);
        loadSchemes(configManager, loadedIds);
        loadRecordConfigs(configManager, loadedIds);
    }
}
