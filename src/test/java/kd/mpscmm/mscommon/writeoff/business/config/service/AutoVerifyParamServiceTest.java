/*
 * Shows that the purchase red-flush write-off skips red purchase-in bills of an organisation whose
 * puriniswithbluedocauto parameter is 1. Two organisations get linked bills built from identical
 * arguments, and only one has the parameter saved. After audit_red, only the other organisation's
 * bill has a record.
 */
package kd.mpscmm.mscommon.writeoff.business.config.service;

import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.apLinkedBill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.apRecords;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.wfOrg;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;

/**
 * 采购入库红冲：开启“蓝单自动核销”（puriniswithbluedocauto）的组织，其红字入库单不参与核销
 */
class AutoVerifyParamServiceTest {

    @Test
    void orgWithBlueBillAutoVerifySwitchedOnKeepsItsRedInBillUnwritten() {
        ScmcTestData.saveApType(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.PPGZ_INRED_BOTP_MATCH, "im_purinbill", "audit_red");
        DynamicObject on = wfOrg();
        // The parameter is stored as a bos_sysparameter row for the organisation on only.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
        param.set("appid", "=9Q86DR2P+Q");
        param.set("org_id", on.getPkValue());
        param.set("paramkey", "puriniswithbluedocauto");
        param.set("paramvalue", "1");
        SaveServiceHelper.save(new DynamicObject[] {param});
        // Both calls take the same arguments and the first returned bill, so the parameter row is
        // the only difference between the two cases.
        DynamicObject onBill = apLinkedBill("im_purinbill", on, -10, -6)[0];
        DynamicObject offBill = apLinkedBill("im_purinbill", wfOrg(), -10, -6)[0];

        writeOff(onBill, "audit_red");
        writeOff(offBill, "audit_red");

        // apRecords counts the write-off records for a bill: none for the organisation with the
        // parameter, one for the other.
        assertEquals(0, apRecords(onBill));
        assertEquals(1, apRecords(offBill));
    }
}
