package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 核销对象过滤插件（SCMC_WRITEOFF_FILTER）
 */
public interface IFilterPlugin extends IWriteOffBasePlugin {

    /**
     * 过滤核销对象：从列表中移除不参与核销的对象
     */
    void filterCondition(List<WriteOffObjectArgs> writeOffObjects);
}
