/*
 * Binds the base plugin interface to the HXLB_INPUT_TAX_TRANSFER write-off type; only the type id
 * set is supplied and every hook keeps its default behaviour.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 进项税转出生成工单的核销类别插件：登记进项税转出核销类别，由DefaultWfPlugin在准备核销字段（preparePropKey）时调用，
 * 无额外字段时沿用接口默认处理
 */
public class MatchRulePlugin implements IWriteOffBasePlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_INPUT_TAX_TRANSFER);
    }
}
