/*
 * Hooks the default reverse-write-off handling into the purchase and purchase red-flush types.
 * Only the type set is declared, and it is identical to the one in the purchase check and
 * write-off plugins.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 采购反核销卡片计算插件：非冲销的反核销删除核销记录前（beforeWfRecordDelete）按类别调用，沿用接口默认实现
 */
public class PurUnWriteOffInvokeCalPlugin implements IUnWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH);
    }
}
