/*
 * Exercises BizLocker on two write-off objects built from the two rows of one saved test bill.
 * prepare builds a write-off type whose bill config uses the entry qty field, saves a two-row
 * bill, queries it back and turns each result row into a WriteOffObject in ROWS. The tests
 * therefore depend on prepare having run first. lock asks BizLockUtils for the lock keys of one
 * row, either for the whole bill or for that row only, and opens a locker. A conflicting lock
 * surfaces as KDBizException, and try-with-resources releases each lock when its block ends.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.alias;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.basedata;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.billConfig;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.save;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;

class BizLockerTest {

    /** 同一张单据的两行核销对象 **/
    private static final List<WriteOffObject> ROWS = new ArrayList<>(2);

    @BeforeAll
    static void prepare() {
        DynamicObject wfType = basedata("msmod_writeofftype");
        billConfig(wfType, alias("mstest_sdkbill"), "billentry.qty");
        save(wfType);
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(wfType);

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mstest_sdkbill");
        bill.set("billno", "LOCK-1");
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.ONE);
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.TEN);
        save(bill);
        // The query is expected to give one result per entry row, because the tests index ROWS by
        // 0 and 1.
        for (DynamicObject row : QueryServiceHelper.query("mstest_sdkbill", "id,billno,billentry.id,billentry.qty,billentry.qty as qty",
                new QFilter("id", "=", bill.getPkValue()).toArray())) {
            ROWS.add(WriteOffGroupHelper.buildWriteOffObject(typeConfig, typeConfig.getBillConfigs().get(0), row, null));
        }
    }

    private static BizLocker lock(int row, boolean wholeBill) {
        // With wholeBill true the keys cover the whole bill the row belongs to; with false they
        // cover only that row.
        return BizLocker.create(BizLockUtils.getLockWfBill(Collections.singletonList(ROWS.get(row)), wholeBill), null);
    }

    @Test
    void wholeBillLockRefusesAnyOtherLockOnTheBillUntilClosed() {
        // While the whole-bill lock taken through row 0 is held, even a row lock on row 1 is
        // refused. Once it is closed, a whole-bill lock through row 1 succeeds, which shows that
        // closing releases the bill.
        try (BizLocker promoter = lock(0, true)) {
            assertThrows(KDBizException.class, () -> lock(1, false));
        }
        try (BizLocker again = lock(1, true)) {
            assertThrows(KDBizException.class, () -> lock(0, true));
        }
    }

    @Test
    void rowLocksOfOneBillCoexistButNotOnTheSameRow() {
        try (BizLocker first = lock(0, false); BizLocker second = lock(1, false)) {
            // Both rows can be locked separately, but the second locker cannot add row 0, which
            // the first already holds. A whole-bill lock fails while any row lock on the bill
            // exists.
            assertThrows(KDBizException.class, () -> second.doLock(BizLockUtils.getLockWfBill(ROWS.subList(0, 1), false)));
            assertThrows(KDBizException.class, () -> lock(1, true));
        }
    }
}
