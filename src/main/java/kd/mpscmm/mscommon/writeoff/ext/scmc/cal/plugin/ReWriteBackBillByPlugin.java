package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 应收应付业务反核销的分布式事务插件，类别同 WriteBackBillByPlugin，按类名在 BackWfPluginService 事务分支中执行
 */
public class ReWriteBackBillByPlugin implements IKdtxUnWfPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return new WriteBackBillByPlugin().getWriteOffTypeIds();
    }
}
