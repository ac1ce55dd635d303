/*
 * Write-off end-write-back contract: a single method that receives a database route key and
 * records, with type selection inherited from IWriteOffBasePlugin.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销结束反写插件（SCMC_WRITEOFF_END_BACK）
 */
public interface IWfEndWriteBackPlugin extends IWriteOffBasePlugin {

    void endWriteBack(String dbRouteKey, List<DynamicObject> records);
}
