/*
 * Binds the unwrite-off check and unwrite-off plugin interfaces to the HXLB_SALORDER_RECEIVE
 * write-off type; one getWriteOffTypeIds answers for both interfaces, and every hook keeps its
 * default behaviour.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 销售订单收款反核销插件：反核销校验、删除核销记录前处理与反写（buildBackSql）按类别调用（含冲销），沿用接口默认实现
 */
public class SalOrderBackWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALORDER_RECEIVE);
    }
}
