/*
 * Checks AgencyWriteOffHelper's operations on sales out bills. The write-off operation leaves a
 * saved bill (A) and a submitted bill (B) both audited (C), and the un-write-off operation then
 * removes both. outBill saves a bare bill with a unique number and the given status and returns
 * its id.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AgencyWriteOffHelperOperateTest {

    private static final String OUT = "im_saloutbill";

    @Test
    void writeOffAuditsTheOutBillsAndUnWriteOffDeletesThem() {
        long saved = outBill("A");
        long submitted = outBill("B");
        List<Object> ids = Arrays.asList(saved, submitted);

        AgencyWriteOffHelper.executeOperateByWriteOff(ids);
        assertEquals("C", status(saved));
        assertEquals("C", status(submitted));

        AgencyWriteOffHelper.executeOperateByUnWriteOff(Arrays.asList(saved, submitted));
        // ids still holds both ids, so the check passes only if neither bill remains.
        assertFalse(QueryServiceHelper.exists(OUT, new QFilter("id", "in", ids).toArray()));
    }

    private static String status(long id) {
        return QueryServiceHelper.queryOne(OUT, "billstatus", new QFilter("id", "=", id).toArray()).getString("billstatus");
    }

    private static long outBill(String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(OUT);
        bill.set("billno", "OUT-" + System.nanoTime());
        bill.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill.getLong("id");
    }
}
