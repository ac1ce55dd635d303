/*
 * Contract for extra write-back after an un-write-off. It takes a database route key and records,
 * and declares its own type id selector.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反核销结束反写插件（SCMC_UNWRITEOFF_END_BACK）
 */
public interface IUnWfEndWriteBackPlugin {

    Set<Long> getWriteOffTypeIds();

    /**
     * 反核销反写完成后对单据的补充反写
     */
    void endWriteBack(String dbRouteKey, List<DynamicObject> records);
}
