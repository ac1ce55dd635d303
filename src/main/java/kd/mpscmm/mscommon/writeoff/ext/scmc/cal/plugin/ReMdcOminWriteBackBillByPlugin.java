/*
 * Registers default reverse distributed-transaction handling for HXLB_OM_OUT, mirroring the type
 * set of MdcOminWriteBackBillByPlugin.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 委外整单反核销的分布式事务插件，按类名在 BackWfPluginService 事务分支中执行
 */
public class ReMdcOminWriteBackBillByPlugin implements IKdtxUnWfPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OM_OUT);
    }
}
