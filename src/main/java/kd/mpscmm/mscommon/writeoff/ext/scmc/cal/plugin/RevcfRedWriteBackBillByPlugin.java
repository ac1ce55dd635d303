/*
 * Registers default distributed-transaction handling for the revenue-confirmation red-back type.
 * The type set is the only member, and ReRevcfRedWriteBackBillByPlugin declares the same one.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 收入确认红冲核销的分布式事务插件（回写收入确认单），按类名在 WriteOffPluginService 事务分支中执行，沿用接口默认实现
 */
public class RevcfRedWriteBackBillByPlugin implements IKdtxWfPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK);
    }
}
