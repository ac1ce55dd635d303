/*
 * Record checks for write-off. Both default to true, so a plugin overrides the one whose outcome
 * it wants: aborting the run, or silently leaving the record out.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销记录校验插件（SCMC_WRITEOFF_CHECK）
 */
public interface IWriteOffCheckPlugin extends IWriteOffBasePlugin {

    /**
     * 校验核销记录，false时核销失败并抛出异常
     */
    default boolean check(DynamicObject recordBill) {
        return true;
    }

    /**
     * 校验核销记录，false时不生成该记录（不抛异常）
     */
    default boolean checkWithoutException(DynamicObject recordBill) {
        return true;
    }
}
