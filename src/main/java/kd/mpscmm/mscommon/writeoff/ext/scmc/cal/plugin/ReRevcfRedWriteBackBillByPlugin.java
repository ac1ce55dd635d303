/*
 * Registers default reverse distributed-transaction handling for the revenue-confirmation red-back
 * type, the same type RevcfRedWriteBackBillByPlugin declares.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 收入确认红冲反核销的分布式事务插件，按类名在 BackWfPluginService 事务分支中执行
 */
public class ReRevcfRedWriteBackBillByPlugin implements IKdtxUnWfPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK);
    }
}
