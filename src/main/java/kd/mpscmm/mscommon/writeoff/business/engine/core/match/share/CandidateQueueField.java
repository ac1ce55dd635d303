/*
 * Supplies a share denominator from the candidate write-off objects themselves. For each object,
 * the configured main-field calculation plugin produces an amount, which is made absolute if the
 * config asks for it, and the amounts are summed. getShareDemonEntryIds offers no entry ids and
 * returns null.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.share;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.DenominatorConfig;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @title: 核销平台-分摊
 * @description 从候选队列单据字段获取分摊分母
 */
public class CandidateQueueField implements IDenominatorGetPlugin {

    private DenominatorConfig denominator;

    public CandidateQueueField(DenominatorConfig denominator) {
        this.denominator = denominator;
    }

    @Override
    public Set<Long> getShareDemonEntryIds() {
        return null;
    }

    @Override
    public BigDecimal getDenominator(DynamicObject shareRuleEntry, List<WriteOffObjectBase> writeOffObject) {
        WFFieldInfo wfFieldInfo = denominator.getWfFieldInfo();
        //计算模型-被核销主数据的分摊计算类型字段和分摊值字段、主数据类计算插件、主数据类计算扩展信息
        BigDecimal denominatorSum = BigDecimal.ZERO;
        //候选队列中可能有多行数据
        for (WriteOffObjectBase objectBase : writeOffObject) {
            //调用插件计算主数据主要字段
            BigDecimal demonField = wfFieldInfo.getMainFieldCalClass().mainFieldCal(objectBase.getWriteOffObject());
            //配置取绝对值
            if (denominator.isAbsolute()) {
                // For example, amounts -30 and 50 sum to 20, or to 80 when absolute values are
                // configured; an empty list gives zero.
                demonField = demonField.abs();
            }
            //所有分母金额之和
            denominatorSum = denominatorSum.add(demonField);
        }
        return denominatorSum;
    }
}
