/*
 * Attaches the default pre-record handling to the same four purchase and sale types as
 * WriteOffDealRecordCommomCalPlugin. Declaring that set is all this class adds to the interface.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 存货核算公共生成核销详情表插件：采购、销售核销生成核销记录前（beforeWfRecordGenerate）按类别调用，沿用接口默认实现
 */
public class WriteOffDealRecordDataCalPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
    }
}
