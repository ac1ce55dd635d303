/*
 * Applies the default reverse-write-off check to the sale and outbound red-flush types. The type
 * set is the only member, and the other sale card-calculation plugins share it.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

/**
 * 销售反核销卡片计算校验插件：非冲销的反核销校验（DefaultUnWfPlugin.check）按类别调用，沿用接口默认校验
 */
public class SaleUnWriteOffInvokeCalCheckPlugin implements IUnWriteOffCheckPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
    }
}
