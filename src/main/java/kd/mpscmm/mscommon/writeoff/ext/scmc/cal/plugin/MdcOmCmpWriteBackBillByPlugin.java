/*
 * Registers default distributed-transaction handling for the product outsourcing write-off type
 * and its red variant. Only the type set is defined, the same one ReMdcOmCmpWriteBackBillByPlugin
 * uses for reversal.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 产品委外入库核销的分布式事务插件（回写产品委外入库单），按类名在 WriteOffPluginService 事务分支中执行，沿用接口默认实现
 */
public class MdcOmCmpWriteBackBillByPlugin implements IKdtxWfPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED);
    }
}
