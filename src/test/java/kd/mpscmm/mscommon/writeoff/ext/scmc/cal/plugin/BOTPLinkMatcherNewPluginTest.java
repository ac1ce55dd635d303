/*
 * Checks that BOTP-link matching writes off bill rows only against the rows pushed from them. One
 * sales out bill is checked against revenue confirmations, and three purchase-side bills against
 * payables. Each case saves a preset type with its preset match rule, builds one linked and one
 * unlinked counterpart of similar quantity, runs the write-off and reads the records and
 * write-back results. The purchase loop also reverses on unaudit and repeats with an org that
 * lacks the write-off plan parameter. ScmcTestData supplies the type, mapping, bill, link and org
 * helpers.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.link;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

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
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;
import kd.mpscmm.mscommon.writeoff.lang.TaskLang;

/**
 * BOTP勾稽命中：销售出库单只与由其下推的收入确认单行核销，核销记录经事务分支回写应收；
 * 采购入库、收料、产品委外入库单只与由其下推的应付单行核销并回写应付，单据反审核时反核销并退回应付的核销数量
 */
class BOTPLinkMatcherNewPluginTest {

    private static final String RECORD = "ar_salwfrecord";

    @Test
    void outBillRowsAreWrittenOffOnlyWithTheRevenueRowsPushedFromThemAndWrittenBack() {
        // The revenue confirmation's e_quantity is its write-off quantity field.
        ScmcTestData.saveType(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.PPGZ_SALE_BOTP_MATCH, RECORD,
            "audit_botp", new String[][] {{"im_saloutbill", "billentry.baseqty"}, {"ar_revcfmbill", "entry.e_quantity"}});
        // The record header takes org and unit from the out bill. Its entry takes the unit from
        // the revenue row.
        ScmcTestData.mapping(WriteOffTypeIdConst.HXLB_SALE, 0, RECORD, "org", "org", "measureunit", "billentry.unit");
        ScmcTestData.mapping(WriteOffTypeIdConst.HXLB_SALE, 1, RECORD, "entry.e_measureunit", "entry.e_measureunit");
        DynamicObject unit = save(basedata("bd_measureunits", "precision", 2));
        // Two out rows of 10 each; only row 0 gets a link.
        DynamicObject out = bill("im_saloutbill", new Object[] {"unit", unit, "baseqty", 10}, new Object[] {"unit", unit, "baseqty", 10});
        // Org with the write-off plan parameter set.
        out.set("org", ScmcTestData.wfOrg());
        save(out);
        DynamicObject linked = bill("ar_revcfmbill", new Object[] {"e_measureunit", unit, "e_quantity", 6});
        // Unlinked revenue bill with quantity 8.
        bill("ar_revcfmbill", new Object[] {"e_measureunit", unit, "e_quantity", 8});
        link(out, 0, linked, 0);

        writeOff(out, "audit_botp");

        DynamicObjectCollection rows = QueryServiceHelper.query(RECORD, "billentryid,verifybaseqty,entry.e_billentryid as aid",
            new QFilter("billid", "=", out.getPkValue()).toArray());
        // Exactly one record: out row 0 against the linked revenue row, at min(10, 6) = 6. Out row
        // 1 and the unlinked bill produce none.
        assertEquals(1, rows.size());
        assertEquals(entryId(out, 0), rows.get(0).getLong("billentryid"));
        assertEquals(entryId(linked, 0), rows.get(0).getLong("aid"));
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("verifybaseqty")));
        // The write-back branch is logged in msmod_wf_nlog under the task name of
        // WriteBackBillByPlugin, and is expected to show status S.
        DynamicObject branch = QueryServiceHelper.queryOne("msmod_wf_nlog", "entryentity.taskstatus as taskstatus",
            new QFilter[] {new QFilter("srcbillid", "=", out.getPkValue().toString()),
                new QFilter("entryentity.taskname", "=", TaskLang.executePlugin(WriteBackBillByPlugin.class))});
        assertEquals("S", branch.getString("taskstatus"));
    }

    @Test
    void purchaseBillsOfAPlanOrgAreWrittenOffWithTheirLinkedPayableRowsWrittenBackAndReversed() {
        // Each entry gives the bill entity, its preset type id and its preset BOTP match rule id.
        Object[][] types = {{"im_purinbill", WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.PPGZ_PUR_BOTP_MATCH},
            {"im_purreceivebill", WriteOffTypeIdConst.HXLB_PURRECEIVE, WriteOffTypeIdConst.PPGZ_RECEIVE_BOTP_MATCH},
            {"im_mdc_omcmplinbill", WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.PPGZ_PRODUCT_BOTP_MATCH}};
        for (Object[] type : types) {
            String entity = (String) type[0];
            ScmcTestData.saveApType((Long) type[1], (Long) type[2], entity, "audit_ap");
            // rewriteoffop must be unaudit so that the reverse engine, called with unaudit, finds
            // this scheme.
            DynamicObject schemeSet = BusinessDataServiceHelper.load("msmod_schemeset", "msmod_scheme_bill.rewriteoffop",
                new QFilter("writeofftype", "=", type[1]).toArray())[0];
            schemeSet.getDynamicObjectCollection("msmod_scheme_bill").get(0).set("rewriteoffop", "unaudit");
            save(schemeSet);
            // Bill row of 10, linked payable row of 6, and an unlinked payable of 6.
            DynamicObject[] bills = ScmcTestData.apLinkedBill(entity, ScmcTestData.wfOrg(), 10, 6);
            writeOff(bills[0], "audit_ap");

            DynamicObjectCollection rows = QueryServiceHelper.query(RECORD, "verifybaseqty,entry.e_billentryid as aid",
                new QFilter("billid", "=", bills[0].getPkValue()).toArray());
            assertEquals(1, rows.size(), entity);
            assertEquals(entryId(bills[1], 0), rows.get(0).getLong("aid"));
            assertEquals(0, new BigDecimal(6).compareTo(rows.get(0).getBigDecimal("verifybaseqty")));
            // The payable's verified quantity is written back as 6.
            DynamicObject ap = QueryServiceHelper.queryOne("ap_finapbill", "detailentry.e_verifiedqty as qty",
                new QFilter("id", "=", bills[1].getPkValue()).toArray());
            assertEquals(0, new BigDecimal(6).compareTo(ap.getBigDecimal("qty")), entity);

            // 单据反审核：操作事务内反核销
            try (TXHandle tx = TX.requiresNew()) {
                ReverseWriteOffEngine.execute(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), entity)},
                    "unaudit", null);
            }
            // Reversal removes the records and returns the payable's verified quantity to zero.
            assertEquals(0, ScmcTestData.apRecords(bills[0]), entity);
            assertEquals(0, QueryServiceHelper.queryOne("ap_finapbill", "detailentry.e_verifiedqty as qty",
                new QFilter("id", "=", bills[1].getPkValue()).toArray()).getBigDecimal("qty").signum(), entity);

            // An org saved without the plan parameter: write-off must create no record.
            DynamicObject noPlan = ScmcTestData.apLinkedBill(entity, save(basedata("bos_org", "name", "ORG")), 10, 6)[0];
            writeOff(noPlan, "audit_ap");
            assertEquals(0, ScmcTestData.apRecords(noPlan), entity);
        }
    }
}
