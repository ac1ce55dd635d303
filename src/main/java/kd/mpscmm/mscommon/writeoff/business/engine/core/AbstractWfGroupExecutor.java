/*
 * Base class for executors that turn write-off match groups into queues and pass them to the
 * strategy executor. init must be called first, because getHolder, getTypeConfig,
 * getExecuteContext and doWriteOff all read the stored type context. Subclasses implement
 * doExecute, resolve each group's rule with getMatchRule, may narrow objects with
 * filterWriteOffObject, and end by handing queue groups to doWriteOff.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractCondtionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.WriteOffStrategyExecutor;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 核销匹配组的执行器
 */

public abstract class AbstractWfGroupExecutor {
    /**
     * Starts as TRUE and changes only through setMatchObj; nothing else in this class reads it.
     */
    private Boolean isMatchObj = Boolean.TRUE;
    private WriteOffTypeContext typeContext;

    /**
     * 初始化
     * @param typeContext 核销类型上下文
     */
    public void init(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
    }

    /**
     * 执行匹配组
     * @param matchGroups 匹配组
     */
    public abstract void doExecute(List<WriteOffMatchGroup> matchGroups);

    /**
     * 获取匹配规则
     *
     * @param matchGroup MatchGroup
     * @return MatchRuleConfig
     */
    protected MatchRuleConfig getMatchRule(WriteOffMatchGroup matchGroup) {
        SchemeConfig schemeConfig = matchGroup.getSchemeConfig();
        // The lookup needs both the scheme's match rule id and its write-off type id; a missing
        // rule throws instead of returning null to callers.
        MatchRuleConfig matchRuleConfig = getExecuteContext().getConfigManager().getMatchRuleConfigById(schemeConfig.getMatchRuleId(), schemeConfig.getWriteOffTypeId());
        if (matchRuleConfig == null) {
            throw new KDBizException(EngineLang.matchRuleValidateFail());
        }
        return matchRuleConfig;
    }

    /**
     * 数据过滤，按条件配置中的低级与高级条件对匹配的数据进行过滤，
     * 不满足条件的数据不加入匹配队列内
     *
     * @param condtionConfig  需要检查的条件
     * @param matchObjects    待过滤的数据
     * @return 过滤后的数据
     */
    protected List<WriteOffObject> filterWriteOffObject(AbstractCondtionConfig condtionConfig, List<WriteOffObject> matchObjects) {
        List<WriteOffObject> filterObjects = new ArrayList<>(16);
        for (WriteOffObject matchObject : matchObjects) {
            // Both checks must pass, and with && the high-level check is skipped once the basic
            // one fails. Input order is kept and the input list is not changed, so empty or
            // all-failing input gives a new empty list.
            boolean check = condtionConfig.checkCondtion(matchObject) && condtionConfig.checkHighCondtion(matchObject);
            if (check) {
                filterObjects.add(matchObject);
            }
        }
        return filterObjects;
    }

    /**
     * 获取核销类型上下文
     *
     * @return WriteOffTypeContext
     */
    protected WriteOffTypeContext getHolder() {
        return this.typeContext;
    }


    /**
     * 方法描述: 获取核销类型配置
     *
     * @return WriteOffTypeConfig
     */
    public WriteOffTypeConfig getTypeConfig() {
        return this.typeContext.getTypeConfig();
    }

    /**
     * 获取核销的语境
     *
     * @return 返回核销执行上下文
     */
    protected WriteOffExecuteContext getExecuteContext() {
        // Goes through the stored type context, so calling this before init throws
        // NullPointerException.
        return this.getHolder().getExecuteContext();
    }

    /**
     * 方法描述: 获取是否匹配
     *
     * @return java.lang.Boolean
     */
    public Boolean getMatchObj() {
        return this.isMatchObj;
    }

    /**
     * 方法描述: 设置是否匹配
     *
     * @param matchObj 是否匹配
     */
    protected void setMatchObj(Boolean matchObj) {
        isMatchObj = matchObj;
    }

    /**
     * 方法描述: 按队列核销
     *
     * @param queueGroups 核销队列组
     */
    public void doWriteOff(List<WriteOffQueueGroup> queueGroups) {
        // Only the first queue group's match group supplies the scheme context and share rule
        // configs; those of the other groups are not used, and an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        WriteOffMatchGroup group = queueGroups.get(0).getGroup();
        // A new strategy executor is built on each call, and both setters run before writeOff so
        // the run sees the scheme and share rule settings.
        WriteOffStrategyExecutor executor = new WriteOffStrategyExecutor(typeContext);
        executor.setSchemeContextConfig(group.getSchemeContextConfig());
        executor.setShareRuleBillConfig(group.getShareRuleConfig(), group.getShareRuleBillConfig());
        executor.writeOff(queueGroups);
    }
}
