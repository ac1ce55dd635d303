package kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 费用分摊：分母取数扩展点（FEESHARE_DEMONBILL_MATCH）
 */
public interface IDenominatorGetPlugin {

    /**
     * 生效的分摊规则分母行id
     */
    Set<Long> getShareDemonEntryIds();

    /**
     * 计算分摊分母，返回null时交由下一个插件
     */
    BigDecimal getDenominator(DynamicObject shareRuleEntry, List<WriteOffObjectBase> writeOffObjects);
}
