/*
 * Checks WfPluginExtFactory's check calls against NegativeQtyCheckPlugin, which fails any record
 * with a negative entry quantity, but only for write-off type CHECKED_TYPE. The type configs are
 * built from unsaved type objects that carry only an id, and the records are unsaved objects with
 * one entry row. The test covers the boolean form, the throwing form, and a type id the plugin
 * does not claim.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

class WfPluginExtFactoryCheckTest {

    /**
     * Returned by the plugin's getWriteOffTypeIds, so any type with another id is not checked by
     * it.
     */
    private static final long CHECKED_TYPE = 990000000001L;

    @Test
    void registeredCheckPluginRunsAfterTheDefaultOneForItsWriteOffType() {
        WriteOffTypeConfig checked = type(CHECKED_TYPE);
        // The quantity -1 fails for the claimed type, while 1 passes on the next line.
        assertFalse(WfPluginExtFactory.checkWithoutException(record("-1"), checked));
        assertTrue(WfPluginExtFactory.checkWithoutException(record("1"), checked));
        // The plugin's check only returns false, so the KDBizException here is raised by the
        // factory.
        assertThrows(KDBizException.class, () -> WfPluginExtFactory.check(record("-1"), checked));
        // CHECKED_TYPE + 1 is not in the plugin's id set, so a negative quantity still passes.
        assertTrue(WfPluginExtFactory.checkWithoutException(record("-1"), type(CHECKED_TYPE + 1)));
    }

    private static WriteOffTypeConfig type(long id) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("id", id);
        return WriteOffTypeConfig.build(type);
    }

    private static DynamicObject record(String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mstest_botpsrc");
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", new BigDecimal(qty));
        return bill;
    }

    /** 扩展点 SCMC_WRITEOFF_CHECK 的测试插件：分录数量为负时校验不通过 */
    public static class NegativeQtyCheckPlugin implements IWriteOffCheckPlugin {

        @Override
        public Set<Long> getWriteOffTypeIds() {
            return Collections.singleton(CHECKED_TYPE);
        }

        @Override
        public boolean check(DynamicObject recordBill) {
            return checkWithoutException(recordBill);
        }

        @Override
        public boolean checkWithoutException(DynamicObject recordBill) {
            // allMatch returns true for an empty entry collection. Zero passes because signum must
            // only be non-negative.
            return recordBill.getDynamicObjectCollection("billentry").stream().allMatch(r -> r.getBigDecimal("qty").signum() >= 0);
        }
    }
}
