/*
 * Runs the tcvat_wf write-off end to end against the framework's stored data. It registers the
 * write-off type, links an org to a tax org through a view "10" to view "40" relation, and saves
 * one March voucher. It also saves two invoices: one in the tax org dated February, and one in an
 * unrelated org. Only the voucher id is handed to ReactWriteOffTask, so the invoice has to be
 * found through the org relation. The assertions read the write-off record entries back by query.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;

/**
 * 增值税自动勾稽：凭证与其组织委托的税务组织的发票勾稽，按凭证记账与开票的期间设差异类型
 */
class TcvatWfWriteOffPluginTest {

    private static final String VOUCHER = "tdm_recording_voucher_new";

    private static final String INVOICE = "sim_vatinvoice";

    private static final String RECORD = "mstest_tcvatrecord";

    @Test
    void voucherIsTalliedWithTheInvoicesOfItsTaxOrgAndGetsTheDifferenceType() {
        // Saves the write-off type that writes into RECORD, with one settings row per
        // participating bill: the voucher row names its amount, org and posting-date fields, and
        // the invoice row names its unwritten amount and invoice date.
        CktsThreeBillWriteOffTest.saveType(1678334080959432704L, 1680449742599186432L, RECORD, "tcvat_wf",
            new Object[][] {{VOUCHER, 1678334081018152960L, "entryentity.amount", "taxorg", "org", "entry.pzjzdate", "pzjzdate"},
                {INVOICE, 1678334081018152961L, "unwfamount", "entry.invoicedate", "invoicedate"}});
        DynamicObject org = org(), taxOrg = org();
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_org_biz_relation");
        relation.set("fromorg", org);
        relation.set("fromviewtype", "10");
        relation.set("toorg", taxOrg);
        relation.set("toviewtype", "40");
        // This relation makes taxOrg the tax org that the voucher's org delegates to. Without it,
        // no invoice would be in scope for the voucher.
        save(relation);

        DynamicObject voucher = CktsThreeBillWriteOffTest.bill(VOUCHER, org);
        // The voucher is posted in March 2024 while the matching invoice is dated February 2024.
        // That one-period gap is what picks the expected difference type.
        voucher.set("pzjzdate", date(2024, 3));
        // The amount of 100 equals the invoice item amount set in invoice(), so the two can be
        // tallied in full.
        voucher.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal(100));
        save(voucher);
        DynamicObject invoice = invoice(taxOrg, date(2024, 2));
        // This invoice is dated in the same month as the voucher but sits in an org that has no
        // relation to it. It must not be matched.
        DynamicObject otherOrgs = invoice(org(), date(2024, 3));

        new ReactWriteOffTask().startWriteOff(Collections.singletonList(voucher.getPkValue()), VOUCHER, "tcvat_wf");

        DynamicObjectCollection rows = QueryServiceHelper.query(RECORD, "entry.assbillid as assbillid,entry.zpcy as zpcy",
            new QFilter("entry.billid", "=", voucher.getPkValue()).toArray());
        // Exactly one record entry is expected for the voucher, and it must point to the tax org's
        // invoice.
        assertEquals(1, rows.size());
        assertEquals(invoice.getPkValue(), rows.get(0).get("assbillid"));
        // 本期记账的收入，上期已开票
        assertEquals("bqsrwqkp", rows.get(0).getString("zpcy"));
        // Nothing in the record entity may reference the invoice of the unrelated org.
        assertEquals(0, QueryServiceHelper.query(RECORD, "id",
            new QFilter("entry.assbillid", "=", otherOrgs.getPkValue()).toArray()).size());
    }

    private static DynamicObject invoice(DynamicObject taxOrg, Date date) {
        // The bill's own org and its taxorg field are both set to the given org.
        DynamicObject invoice = CktsThreeBillWriteOffTest.bill(INVOICE, taxOrg);
        invoice.set("taxorg", taxOrg);
        invoice.set("invoicedate", date);
        invoice.getDynamicObjectCollection("items").addNew().set("amount", new BigDecimal(100));
        return save(invoice);
    }

    private static DynamicObject org() {
        // The nanoTime suffix gives each org a distinct number within the run.
        return save(basedata("bos_org", "number", "org-" + System.nanoTime()));
    }

    private static Date date(int year, int month) {
        // The result is always the 15th of the month. A literal "0" is put before the month, so
        // only months 1 to 9 form a valid date: date(2024, 3) gives "2024-03-15".
        return java.sql.Date.valueOf(year + "-0" + month + "-15");
    }
}
