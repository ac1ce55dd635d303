/*
 * Transaction-branch write-off plugin with two hooks, both of which do nothing by default. It
 * inherits type selection and the extension parameter map from IWriteOffBasePlugin, and
 * WriteOffPluginService prepares both before calling kdtxWfPlugin.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销分布式事务插件（SCMC_WRITEOFF_KDTX），按类名在事务分支中执行，需公共无参构造
 */
public interface IKdtxWfPlugin extends IWriteOffBasePlugin {

    /**
     * 合并各核销记录的事务参数，结果传入kdtxWfPlugin；null表示无参数
     */
    default Map<String, Object> getKdtxWfPluginParam(List<Map<String, Object>> recordKdtxParams) {
        return null;
    }

    /**
     * 在事务分支中执行
     */
    default void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> kdtxRecordParam) {
    }
}
