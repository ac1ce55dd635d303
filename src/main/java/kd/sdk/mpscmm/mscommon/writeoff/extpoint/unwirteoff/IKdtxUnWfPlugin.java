package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.Set;

/**
 * 反核销分布式事务插件（SCMC_UNWRITEOFF_KDTX），按类名在事务分支中执行
 */
public interface IKdtxUnWfPlugin {

    Set<Long> getWriteOffTypeIds();
}
