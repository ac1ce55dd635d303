package kd.mpscmm.mscommon.writeoff.business.config.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AutoVerifyParamServiceTest {

    @Test
    void orgWithBlueBillAutoVerifySwitchedOnSkipsTheUnWriteOff() {
        long on = org();
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
        param.set("appid", "=9Q86DR2P+Q");
        param.set("org_id", on);
        param.set("paramkey", "puriniswithbluedocauto");
        param.set("paramvalue", "1");
        SaveServiceHelper.save(new DynamicObject[] {param});

        AutoVerifyParamService service = new AutoVerifyParamService();
        assertFalse(service.getAutoVerifyOrRedBill(bill(on)));
        assertTrue(service.getAutoVerifyOrRedBill(bill(org())));
    }

    private static long org() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG-" + System.nanoTime());
        SaveServiceHelper.save(new DynamicObject[] {org});
        return org.getLong("id");
    }

    private static DynamicObject bill(long org) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mstest_botpsrc");
        bill.set("org_id", org);
        bill.set("billno", "AV-" + org);
        return bill;
    }
}
