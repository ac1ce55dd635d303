package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.DefaultWriteOffStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销策略执行器：取核销类别的核销策略插件（后加载的优先），没有时用默认核销策略
 */
public class WriteOffStrategyExecutor {

    private static final Log logger = LogFactory.getLog(WriteOffStrategyExecutor.class);

    private final WriteOffTypeContext typeContext;

    private SchemeContextConfig schemeContextConfig;

    private ShareRuleConfig shareRuleConfig;

    private ShareRuleBillConfig shareRuleBillConfig;

    public WriteOffStrategyExecutor(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    public void setShareRuleBillConfig(ShareRuleConfig shareRuleConfig, ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleConfig = shareRuleConfig;
        this.shareRuleBillConfig = shareRuleBillConfig;
    }

    public void writeOff(List<WriteOffQueueGroup> queueGroups) {
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        List<IWriteOffStrategyPlugin> plugins = WfPluginExtFactory.execute(typeConfig);
        IWriteOffStrategyPlugin strategy = plugins.isEmpty() ? new DefaultWriteOffStrategy() : plugins.get(plugins.size() - 1);
        if (strategy instanceof AbstractWriteOffStrategy) {
            AbstractWriteOffStrategy writeOffStrategy = (AbstractWriteOffStrategy) strategy;
            writeOffStrategy.setTypeConfig(typeConfig);
            writeOffStrategy.setSnapShootHolder(typeContext);
            writeOffStrategy.setExecuteContext(typeContext.getExecuteContext());
        }
        logger.info(String.format("【%s】核销策略：%s，分摊规则：%s", typeConfig.getName(), strategy.getClass().getSimpleName(),
            shareRuleConfig == null ? null : shareRuleConfig.getObjId()));
        for (WriteOffQueueGroup queueGroup : queueGroups) {
            WfPluginExtFactory.beforeWfStrategy(queueGroup.getCandidateQueues(), typeConfig);
        }
        typeContext.setShareRuleBillConfig(shareRuleBillConfig);
        try {
            strategy.batchExecute(schemeContextConfig, queueGroups);
        } finally {
            typeContext.setShareRuleBillConfig(null);
        }
    }
}
