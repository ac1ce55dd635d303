/*
 * Un-write-off check selected by write-off type id. The default check accepts every record, so
 * only an overriding implementation can block.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反核销校验插件（SCMC_UNWRITEOFF_CHECK）
 */
public interface IUnWriteOffCheckPlugin {

    Set<Long> getWriteOffTypeIds();

    /**
     * 校验核销记录能否反核销，false时终止反核销
     */
    default boolean check(DynamicObject record) {
        return true;
    }
}
