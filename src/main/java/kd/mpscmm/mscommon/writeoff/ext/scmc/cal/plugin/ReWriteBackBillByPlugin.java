/*
 * Undoes what WriteBackBillByPlugin wrote back. It reuses that class's type set and groups the
 * records with the inherited resolveWFRecords. For each write-off type it then calls the ap or ar
 * WriteOffWriteBackService with unExecute instead of execute.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.writeback.AbstractWriteBackBillByMService;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 应收应付业务反核销的分布式事务插件，类别同 WriteBackBillByPlugin，按类名在 BackWfPluginService 事务分支中执行：
 * 核销记录删除前，按记录整理同样的回写参数，交应付或应收的核销回写服务退回核销数量
 */
public class ReWriteBackBillByPlugin extends AbstractWriteBackBillByMService implements IKdtxUnWfPlugin {

    /**
     * A new WriteBackBillByPlugin is built on each call, so both directions stay on one type list.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return new WriteBackBillByPlugin().getWriteOffTypeIds();
    }

    @Override
    public void kdtxUnWfPlugin(List<DynamicObject> records) {
        for (Map.Entry<Long, Object[]> entry : resolveWFRecords(records).entrySet()) {
            // Types accepted by the inherited isAPWriteOff go to ap, and every other type goes to
            // ar.
            String appId = isAPWriteOff(entry.getKey()) ? "ap" : "ar";
            logger.info("反核销回写" + appId + "，核销类别：" + entry.getKey() + "，业务单据：" + entry.getValue()[1]);
            DispatchServiceHelper.invokeBizService("fi", appId, "WriteOffWriteBackService", "unExecute", entry.getValue()[0]);
        }
    }
}
