/*
 * Binds the write-off check and write-off plugin interfaces to the HXLB_SALORDER_RECEIVE write-off
 * type; one getWriteOffTypeIds answers for both interfaces, and every hook keeps its default
 * behaviour.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 销售订单收款核销插件：核销校验、生成核销记录后处理与金额反写（buildBackSql）按类别调用，沿用接口默认实现
 */
public class SalOrderWriteOffPlugin implements IWriteOffCheckPlugin, IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALORDER_RECEIVE);
    }
}
