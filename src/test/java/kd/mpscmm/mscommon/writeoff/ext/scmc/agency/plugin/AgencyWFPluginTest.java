/*
 * Runs agency settlement and its return end to end in one test, because the return builds on the
 * settled state. The local saveType writes off agency bills against a quantity field of the
 * sending out bill, matched on material. It adds an out bill config that shares the record mapping
 * and gives the sending bill config a BOTP row that generates out bills automatically. It then
 * sets the scheme's reverse operation and whole-bill flag. assertSendRow reads back the verified
 * and unverified base quantities of the sending row.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;

/**
 * 委托代销结算：结算单整单核销委托代销发货出库单，下推的结算出库单按结算单行拆行带出价格，并反写发货单已结算、未结算数量；
 * 结算退货按取反下推负数的退货出库单并反写发货单，反核销时删除退货出库单并恢复发货单
 */
class AgencyWFPluginTest {

    private static final String OUT = "im_saloutbill";

    /**
     * 结算单执行 op 时整单核销发货出库单、reverseOp 时反核销，发货出库单下推出库单；
     * 给出转换规则 returnRule 时（退货）按它下推，生成的出库单主字段取反
     */
    private static void saveType(long typeId, long ruleId, String op, String reverseOp, String sendField, String returnRule) {
        // The sending bill's field decides what is consumed: unverified base qty for settlement
        // and verified base qty for a return.
        ScmcTestData.saveType(typeId, ruleId, "mstest_wfudrecord", op, new String[][] {{"sm_salesagency", "billentry.baseqty"},
            {OUT, sendField}}, new String[] {"billentry.material", "billentry.material"});
        DynamicObject wfType = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype");
        DynamicObjectCollection billConfigs = wfType.getDynamicObjectCollection("writeoffbillentry");
        long outAlias = WriteOffSample.alias(OUT);
        // The generated out bill config reuses the agency config's record mapping. Its
        // calculationrule flag is on only when a return rule is given.
        DynamicObject outConfig = WriteOffSample.billConfig(wfType, outAlias, "billentry.baseqty");
        outConfig.set("wfmapping", billConfigs.get(0).get("wfmapping"));
        outConfig.getDynamicObjectCollection("wffieldsubentry").get(0).set("calculationrule", returnRule != null);
        // The BOTP row sits on config 1, the sending out bill, and targets the out bill alias.
        // botprule stays null for settlement.
        DynamicObject botp = billConfigs.get(1).getDynamicObjectCollection("botpsubentry").addNew();
        botp.set("targetwfbillalias", outAlias);
        botp.set("isneedgenerate", true);
        botp.set("botprule", returnRule);
        billConfigs.get(1).set("isautogenerate", true);
        save(wfType);
        // Finds the scheme set saveScheme created for this type. It takes its first bill row and
        // that row's first sub row, so it relies on that layout.
        DynamicObject schemeSet = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("msmod_schemeset", "id",
            new QFilter("writeofftype", "=", typeId).toArray()).get("id"), "msmod_schemeset");
        DynamicObject schemeBill = schemeSet.getDynamicObjectCollection("msmod_scheme_bill").get(0);
        schemeBill.set("rewriteoffop", reverseOp);
        schemeBill.getDynamicObjectCollection("subentryentity").get(0).set("sub_whole", true);
        save(schemeSet);
    }

    @Test
    void settlementAndItsReturnSplitTheOutBillPerAgencyRowAndWriteTheSendingRowBack() {
        // Settlement: audit_agency writes off and unaudit reverses, consuming the sending row's
        // unverified base quantity.
        saveType(WriteOffTypeIdConst.HXLB_AGENCY, 1423516031946413057L, "audit_agency", "unaudit",
            "billentry.entrustunverifybaseqty", null);

        DynamicObject unit = basedata("bd_measureunits", "precision", 2);
        unit.set("precisionaccount", "1");
        save(unit);
        DynamicObject material = save(basedata("bd_material", "name", "M"));
        material.set("masterid", material.getPkValue());
        save(material);
        // A sending row of 10, all unverified. invscheme 211 marks the bill as an agency sending
        // out bill.
        DynamicObject send = bill(OUT, new Object[] {"material", material, "materialmasterid", material, "baseunit", unit, "unit", unit,
            "baseqty", 10, "qty", 10, "entrustunverifybaseqty", 10, "entrustunverifyqty", 10});
        send.set("invscheme", AgencyWriteOffHelper.ID_INVSCHEME_211);
        send.set("bookdate", new Date());
        save(send);
        // Two agency rows, 3 at price 10 and 4 at 12, settle 7 of the 10.
        DynamicObject agency = bill("sm_salesagency", new Object[] {"material", material, "baseqty", 3, "price", 10},
            new Object[] {"material", material, "baseqty", 4, "price", 12});
        agency.set("bizdate", new Date());
        save(agency);

        writeOff(agency, "audit_agency");

        // Settled out bills are found by their source row (the sending row) and invscheme 231, in
        // row order.
        DynamicObjectCollection settled = QueryServiceHelper.query(OUT, "billstatus,billentry.baseqty as baseqty,billentry.price as price",
            new QFilter[] {new QFilter("billentry.srcbillentryid", "=", entryId(send, 0)),
                new QFilter("invscheme", "=", AgencyWriteOffHelper.ID_INVSCHEME_231)}, "billentry.seq");
        // One audited out row per agency row, carrying that row's quantity and price.
        assertEquals(2, settled.size());
        assertEquals("C", settled.get(0).getString("billstatus"));
        assertEquals(0, new BigDecimal("3").compareTo(settled.get(0).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("10").compareTo(settled.get(0).getBigDecimal("price")));
        assertEquals(0, new BigDecimal("4").compareTo(settled.get(1).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("12").compareTo(settled.get(1).getBigDecimal("price")));
        // 3 + 4 = 7 verified, leaving 10 − 7 = 3 unverified.
        assertSendRow(send, 7, 3);

        // 退货：核销发货出库单已结算数量，按取反下推负数的退货出库单（库存事务2311）并反写发货出库单；撤销提交时反核销
        saveType(WriteOffTypeIdConst.HXLB_AGENCY_RETURN, 1423517755914410241L, "submit", "unsubmit",
            "billentry.entrustverifybaseqty", "im_saloutbill_im_saloutbill_return");
        // Returns 2 of the same material, drawn from the sending row's verified quantity.
        DynamicObject back = bill("sm_salesagency", new Object[] {"material", material, "baseqty", 2, "price", 10});
        back.set("bizdate", new Date());
        save(back);

        writeOff(back, "submit");

        QFilter returned = new QFilter("invscheme", "=", AgencyWriteOffHelper.ID_INVSCHEME_2311);
        DynamicObjectCollection returnOut = QueryServiceHelper.query(OUT, "billentry.baseqty as baseqty", returned.toArray());
        assertEquals(1, returnOut.size());
        // The return out bill is negative. The sending row goes from 7/3 to 7 − 2 = 5 verified and
        // 3 + 2 = 5 unverified.
        assertEquals(0, new BigDecimal("-2").compareTo(returnOut.get(0).getBigDecimal("baseqty")));
        assertSendRow(send, 5, 5);

        // Reverses the return within its own transaction from TX.requiresNew, which ends when the
        // handle closes.
        try (TXHandle tx = TX.requiresNew()) {
            ReverseWriteOffEngine.execute(new DynamicObject[] {back}, "unsubmit", null);
        }
        assertEquals(0, QueryServiceHelper.query(OUT, "id", returned.toArray()).size());
        // The return out bill is gone and the sending row is back at 7 verified, 3 unverified.
        assertSendRow(send, 7, 3);
    }

    private static void assertSendRow(DynamicObject send, int verified, int unverified) {
        // v and u alias the verified and unverified base quantities of the sending row.
        DynamicObject row = QueryServiceHelper.queryOne(OUT, "billentry.entrustverifybaseqty as v,billentry.entrustunverifybaseqty as u",
            new QFilter("billentry.id", "=", entryId(send, 0)).toArray());
        assertEquals(0, new BigDecimal(verified).compareTo(row.getBigDecimal("v")));
        assertEquals(0, new BigDecimal(unverified).compareTo(row.getBigDecimal("u")));
    }
}
