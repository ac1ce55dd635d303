/*
 * Runs one write-off type's strategy over prepared queue groups, first splitting main-side numbers
 * across matched rows when a share rule with a denominator is set. The caller builds the executor
 * with a type context, sets the scheme config and share-rule configs, then calls writeOff.
 * writeOff chooses the strategy and lets plugins adjust the candidate queues. It then passes the
 * groups, reshaped by shareByDenominator when a denominator is configured, to the strategy's
 * batchExecute. The share-rule bill config is put on the shared type context only for the length
 * of that call.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.share.CandidateQueueField;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.share.QueryDenomBillMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.DefaultWriteOffStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销策略执行器：取核销类别的核销策略插件（后加载的优先），没有时用默认核销策略
 */
public class WriteOffStrategyExecutor {

    private static final Log logger = LogFactory.getLog(WriteOffStrategyExecutor.class);

    /** 分摊数的精度 **/
    private static final int SHARE_SCALE = 10;

    private final WriteOffTypeContext typeContext;

    /**
     * Passed unchanged to the strategy's batchExecute, so set it before writeOff.
     */
    private SchemeContextConfig schemeContextConfig;

    private ShareRuleConfig shareRuleConfig;

    /**
     * When this or its denominator is null, shareByDenominator returns the groups as they are.
     */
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
        // The last plugin returned wins; with no plugin the default pairing strategy is used.
        IWriteOffStrategyPlugin strategy = plugins.isEmpty() ? new DefaultWriteOffStrategy() : plugins.get(plugins.size() - 1);
        // Only strategies built on the abstract base get the type config, snapshot holder and
        // execute context set here; other plugin implementations receive none of these.
        if (strategy instanceof AbstractWriteOffStrategy) {
            AbstractWriteOffStrategy writeOffStrategy = (AbstractWriteOffStrategy) strategy;
            writeOffStrategy.setTypeConfig(typeConfig);
            writeOffStrategy.setSnapShootHolder(typeContext);
            writeOffStrategy.setExecuteContext(typeContext.getExecuteContext());
        }
        logger.info(String.format("【%s】核销策略：%s，分摊规则：%s", typeConfig.getName(), strategy.getClass().getSimpleName(),
            shareRuleConfig == null ? null : shareRuleConfig.getObjId()));
        // Plugins see every group's candidate queues before sharing reshapes the groups.
        for (WriteOffQueueGroup queueGroup : queueGroups) {
            WfPluginExtFactory.beforeWfStrategy(queueGroup.getCandidateQueues(), typeConfig);
        }
        // Cleared in finally, so neither a later run on the same context nor a failure inside
        // batchExecute leaves a stale share rule on the context.
        typeContext.setShareRuleBillConfig(shareRuleBillConfig);
        try {
            strategy.batchExecute(schemeContextConfig, shareByDenominator(queueGroups));
        } finally {
            typeContext.setShareRuleBillConfig(null);
        }
    }

    /**
     * 按分摊规则分摊：每个主方核销对象的核销数按 匹配行分子 / 分母 分摊到匹配的各行（分子合计等于分母时尾差计入末行），
     * 分母取自插件、候选队列或匹配的分母单据；每个主方对象与其分摊行组成一个队列组
     */
    private List<WriteOffQueueGroup> shareByDenominator(List<WriteOffQueueGroup> queueGroups) {
        DenominatorConfig denominator = shareRuleBillConfig == null ? null : shareRuleBillConfig.getDenominator();
        if (denominator == null) {
            return queueGroups;
        }
        // Only groups built here are returned, so an input group with no numerators or a zero
        // denominator is dropped rather than passed through.
        List<WriteOffQueueGroup> shareGroups = new ArrayList<>(16);
        for (WriteOffQueueGroup queueGroup : queueGroups) {
            List<WriteOffObjectBase> numerators = new ArrayList<>(16);
            // The numerators are every object in all of the group's assist queues, read without
            // being removed.
            queueGroup.getAssistQueues().forEach(queue -> numerators.addAll(queue.peekAll()));
            if (numerators.isEmpty()) {
                continue;
            }
            // The denominator comes from a plugin when the rule asks for plugin matching, from a
            // field on the candidate queues when the denominator is on the same bill, and
            // otherwise from a matched denominator bill.
            BigDecimal denom = denominator.isPluginMatch()
                ? WfPluginExtFactory.getShareDenominator(denominator.getObj(), numerators, typeContext.getTypeConfig())
                : (shareRuleBillConfig.onSameBillAlias() ? new CandidateQueueField(denominator)
                    : new QueryDenomBillMatcher(shareRuleBillConfig)).getDenominator(denominator.getObj(), numerators);
            List<BigDecimal> numers = new ArrayList<>(numerators.size());
            BigDecimal numerSum = BigDecimal.ZERO;
            for (WriteOffObjectBase numerator : numerators) {
                BigDecimal numer = WriteOffObjectManager.getLogicWriteOffNumber(numerator);
                // With an absolute numerator rule, negative numbers count by their magnitude, so
                // the numerator sum can still be compared with the denominator.
                numers.add(shareRuleBillConfig.getNumerator().isAbsolute() ? numer.abs() : numer);
                numerSum = numerSum.add(numers.get(numers.size() - 1));
            }
            // Dividing by zero would throw, so the group is logged and skipped.
            if (denom.signum() == 0) {
                logger.info(String.format("【%s】分摊分母为零，不分摊", typeContext.getTypeConfig().getName()));
                continue;
            }
            // Each main object is shared against the full set of numerators and gets its own
            // group.
            for (WriteOffObjectBase mainObj : queueGroup.getMainQueue().peekAll()) {
                BigDecimal mainNumber = WriteOffObjectManager.getLogicWriteOffNumber(mainObj);
                BigDecimal rest = mainNumber;
                IWriteOffQueue shareQueue = new WriteOffObjectQueue();
                for (int i = 0; i < numerators.size(); i++) {
                    // Example: main 100, numerators 1, 1, 1 and denominator 3 give 33.3333333333
                    // to each of the first two rows. Because 3 equals the numerator sum, the last
                    // row takes the remainder 33.3333333334 and the rows add up to exactly 100.
                    // With numerators 1, 1 against a denominator of 4, each row gets 25 and only
                    // 50 is shared.
                    BigDecimal number = i == numerators.size() - 1 && numerSum.compareTo(denom) == 0 ? rest
                        : mainNumber.multiply(numers.get(i)).divide(denom, SHARE_SCALE, RoundingMode.HALF_UP);
                    rest = rest.subtract(number);
                    // Each share row is a clone of its numerator, carrying its share as the
                    // logical write-off number.
                    WriteOffObjectBase share = numerators.get(i).clone();
                    WriteOffObjectManager.setLogicWriteOffNumber(share, number);
                    shareQueue.add(share);
                }
                IWriteOffQueue mainQueue = new WriteOffObjectQueue();
                mainQueue.add(mainObj);
                // The new group keeps the source group's key, with the single main object in the
                // first queue and its share rows in the second.
                WriteOffQueueGroup shareGroup = new WriteOffQueueGroup(queueGroup.getGroup());
                shareGroup.createFromList(Arrays.asList(mainQueue, shareQueue));
                shareGroups.add(shareGroup);
            }
        }
        return shareGroups;
    }
}
