/*
 * Un-write-off plugin run inside a transaction branch. It does not extend IWriteOffBasePlugin, so
 * it declares its own type id selector.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反核销分布式事务插件（SCMC_UNWRITEOFF_KDTX），按类名在事务分支中执行
 */
public interface IKdtxUnWfPlugin {

    Set<Long> getWriteOffTypeIds();

    /**
     * 在事务分支中执行，核销记录此时尚未删除
     */
    default void kdtxUnWfPlugin(List<DynamicObject> records) {
    }
}
