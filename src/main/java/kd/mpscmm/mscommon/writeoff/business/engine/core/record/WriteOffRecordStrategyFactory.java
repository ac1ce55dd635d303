/*
 * Chooses how write-off records are built from the record template of a write-off type. Left-right
 * and main-assist templates each get their own strategy. Up-down picks a sharing strategy when the
 * type context carries a share rule bill config, and the plain up-down strategy otherwise. Any
 * other template throws. Every returned strategy already has the execution context and type config
 * injected.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.LeftRightRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.MainAssistRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.ShareRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.UpDownRecordStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 按核销类别的记录模板选择核销记录生成策略
 */
public class WriteOffRecordStrategyFactory {

    /**
     * Static factory only; it is never instantiated.
     */
    private WriteOffRecordStrategyFactory() {
    }

    public static AbstractWriteOffRecordStrategy getStrategy(WriteOffTypeConfig typeConfig, WriteOffExecuteContext executeContext) {
        WriteoffTemplateTypeEnum templateType = typeConfig.getWfRecordTemplateEnum();
        AbstractWriteOffRecordStrategy strategy;
        if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == templateType) {
            strategy = new LeftRightRecordStrategy();
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == templateType) {
            strategy = new MainAssistRecordStrategy();
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == templateType) {
            // 按分摊规则核销时，记录分摊标准
            ShareRuleBillConfig shareRuleBillConfig = executeContext.getTypeContext(typeConfig.getId()).getShareRuleBillConfig();
            // A null share rule config means the type does not share by rule, so the plain up-down
            // strategy is used.
            if (shareRuleBillConfig != null) {
                ShareRecordStrategy shareStrategy = new ShareRecordStrategy();
                shareStrategy.setShareRuleBillConfig(shareRuleBillConfig);
                strategy = shareStrategy;
            } else {
                strategy = new UpDownRecordStrategy();
            }
        } else {
            // The error message is built from the type's record number, so the user can see which
            // configuration has the unsupported template.
            throw new KDBizException(EngineLang.recordTemplateNotSupport(typeConfig.getRecordNum()));
        }
        // UpDownRecordStrategy reads getTypeConfig() while generating entries, so these setters
        // must run before any strategy is used.
        strategy.setExecuteContext(executeContext);
        strategy.setTypeConfig(typeConfig);
        return strategy;
    }
}
