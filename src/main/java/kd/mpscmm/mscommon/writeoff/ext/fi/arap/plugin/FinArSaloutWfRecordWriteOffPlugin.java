/*
 * Write-off plugin whose only scope is write-off type HXLB_FINAR_SALOUT. Every other
 * IWriteOffPlugin method keeps its default.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 财务应收单与销售出库单核销的核销插件（应收单-核销结果处理）：生成核销记录前后及回写应收单金额的扩展入口，由DefaultWfPlugin按核销类别调用，沿用接口默认处理
 */
public class FinArSaloutWfRecordWriteOffPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_FINAR_SALOUT);
    }
}
