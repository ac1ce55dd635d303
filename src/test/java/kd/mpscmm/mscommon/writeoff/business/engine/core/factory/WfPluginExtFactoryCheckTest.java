package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

class WfPluginExtFactoryCheckTest {

    private static final long BOUND_TYPE = 900001L;

    /** 注册在 SCMC_WRITEOFF_CHECK 的扩展插件：只实现不抛异常的校验，拒绝数量为负的核销记录 **/
    public static class NegativeQtyCheckPlugin implements IWriteOffCheckPlugin {

        @Override
        public Set<Long> getWriteOffTypeIds() {
            return Collections.singleton(BOUND_TYPE);
        }

        @Override
        public boolean checkWithoutException(DynamicObject recordBill) {
            return recordBill.getBigDecimal("qty").signum() >= 0;
        }
    }

    private static WriteOffTypeConfig type(long id) {
        DynamicObject wfType = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        wfType.set("id", id);
        return WriteOffTypeConfig.build(wfType);
    }

    @Test
    void extensionCheckActsOnlyForItsTypeAndDefaultsTheOtherCheck() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_updownwfrecordt_inh")
                .getDynamicObjectCollection("entry").addNew();
        record.set("qty", -1);

        assertFalse(WfPluginExtFactory.checkWithoutException(record, type(BOUND_TYPE)));
        assertTrue(WfPluginExtFactory.checkWithoutException(record, type(900002L)));
        assertTrue(WfPluginExtFactory.check(record, type(BOUND_TYPE)));
    }
}
