/*
 * Registers the actual-fee share type once for the class, with field mappings that give the record
 * the bill's organisation and currency and take the share amount from the current write-off. Each
 * test builds an estimate record that ties an estimated payable to a cost record, links a fee
 * invoice to that payable, and audits the invoice. Results are read from the share records and
 * from the cost adjustment bill. addRow is also used by the estimated share test in the same
 * package.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.link;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.WfTestData;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;

/**
 * 实际费用分摊：费用发票行匹配其上游暂估应付已分摊到的成本记录，勾稽记录交成本服务生成成本调整单
 */
class FeeShareInvokeCalPluginTest {

    private static final String RECORD = "cal_feeshare_newrecord";

    @BeforeAll
    static void saveType() {
        // The first bill is the fee invoice, keyed by its entry amount; the second is the cost
        // record, keyed by its actual cost.
        ScmcTestData.saveType(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.PPGZ_ACT_SHARE_PLUGIN_MATCH, RECORD,
            "audit_fee", new String[][] {{"ap_finapbill", "detailentry.e_amount"}, {"cal_costrecord_subentity", "entry.actualcost"}});
        // 勾稽记录的组织、分摊币别取自单据，分摊金额为本次核销数
        DynamicObject type = BusinessDataServiceHelper.loadSingle(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, "msmod_writeofftype");
        // The first bill entry maps the record's org from the bill's org and the entry share
        // currency from the bill's currency. The second maps org from the cost record's calorg.
        type.getDynamicObjectCollection("writeoffbillentry").get(0).set("wfmapping", mapping("org", "org", "entry.sharecurrency", "currency"));
        type.getDynamicObjectCollection("writeoffbillentry").get(1).set("wfmapping", mapping("org", "calorg"));
        // Saved in BeforeAll, so every test in the class runs against these mappings.
        WfTestData.save(type);
    }

    @Test
    void invoiceInAnotherCurrencyIsSharedInTheBaseCurrencyOfTheOrg() {
        DynamicObject org = WfTestData.save(WriteOffSample.basedata("bos_org"));
        // The base currency is left unsaved here and is saved inline below as the base currency of
        // the org's accounting system.
        DynamicObject cny = WfTestData.basedata("bd_currency", "amtprecision", 2);
        DynamicObject usd = WfTestData.save(WfTestData.basedata("bd_currency", "amtprecision", 2));
        // The same exchange rate table is referenced by the accounting system and by the rate row,
        // which links the org to the USD-to-CNY rate.
        long rateTable = WfTestData.save(WriteOffSample.basedata("bd_exratetable")).getLong("id");
        WfTestData.save(row("bd_accountingsys_base", "baseacctorg", org.getPkValue(), "basecurrrency", WfTestData.save(cny).getPkValue(),
            "exratetable", rateTable));
        // One USD converts to 7.1 CNY. The window runs from the epoch to Long.MAX_VALUE / 2
        // milliseconds, which covers the invoice's exratedate of now.
        WfTestData.save(row("bd_exrate_tree", "exctable", rateTable, "orgcur", usd.getPkValue(), "cur", cny.getPkValue(),
            "excval", new BigDecimal("7.1"), "effectdate", new Date(0), "expirydate", new Date(Long.MAX_VALUE / 2)));
        DynamicObject shared = bill("cal_costrecord_subentity", new Object[] {"actualcost", 100});
        // calorg ties the cost record to the org, through the second bill entry's mapping set up
        // in saveType.
        shared.set("calorg", org.getPkValue());
        DynamicObject estimate = estimateSharedTo(WfTestData.save(shared));
        DynamicObject invoice = bill("ap_finapbill", new Object[] {"expenseitem", 7L, "e_amount", 30});
        invoice.set("billtypeid", 688848270033699840L);
        invoice.set("org", org.getPkValue());
        invoice.set("currency", usd.getPkValue());
        invoice.set("exratedate", new Date());
        WfTestData.save(invoice);
        // Links the invoice's first row to the estimate's first row; the plugin follows this link
        // upstream to the cost records the estimate was shared to.
        link(estimate, 0, invoice, 0);

        writeOff(invoice, "audit_fee");

        // 30 美元按汇率 7.1 换算为本位币 213
        DynamicObject row = QueryServiceHelper.queryOne(RECORD, "entry.shareamount as amount,entry.currency as currency", new QFilter[] {
            new QFilter("entry.billid", "=", shared.getPkValue()), new QFilter("writeofftypeid", "=", WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE)});
        assertEquals(0, new BigDecimal("213").compareTo(row.getBigDecimal("amount")));
        // The record's currency is the org's base currency, not the invoice's USD.
        assertEquals(cny.getPkValue(), row.getLong("currency"));
    }

    @Test
    void invoiceRowMatchesTheCostRecordsOfItsEstimateAndTheRecordIsBookedByTheCostService() {
        DynamicObject shared = bill("cal_costrecord_subentity", new Object[] {"actualcost", 100});
        // This second cost record is never placed in an estimate record, so it must not be
        // matched; the set assertion below fails if it is.
        bill("cal_costrecord_subentity", new Object[] {"actualcost", 50});
        DynamicObject estimate = estimateSharedTo(shared);
        DynamicObject invoice = bill("ap_finapbill", new Object[] {"expenseitem", 7L, "e_amount", 30});
        invoice.set("billtypeid", 688848270033699840L);
        WfTestData.save(invoice);
        link(estimate, 0, invoice, 0);

        writeOff(invoice, "audit_fee");

        // Selects the share record of this type that lists the invoice.
        DynamicObject record = QueryServiceHelper.queryOne(RECORD, "id", new QFilter[] {
            new QFilter("entry.billid", "=", invoice.getPkValue()), new QFilter("writeofftypeid", "=", WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE)});
        Set<Long> rows = new HashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query(RECORD, "entry.billentryid as eid",
            new QFilter("id", "=", record.get("id")).toArray())) {
            rows.add(row.getLong("eid"));
        }
        // The record holds exactly the invoice's first entry and the shared cost record's first
        // entry, and nothing from the unlinked record of 50.
        assertEquals(Set.of(entryId(invoice, 0), entryId(shared, 0)), rows);
        // The cost adjustment bill is found through srcrecordid equal to the share record id; its
        // entry points at the shared cost record entry.
        DynamicObject adjust = QueryServiceHelper.queryOne("cal_costadjustbill", "entryentity.invbillentryid as eid",
            new QFilter("srcrecordid", "=", record.get("id")).toArray());
        assertEquals(entryId(shared, 0), adjust.getLong("eid"));
    }

    @Test
    void invoiceWithoutAnEstimateSharesNothing() {
        // A cost record exists, but no estimate links to the invoice, so nothing is found
        // upstream.
        bill("cal_costrecord_subentity", new Object[] {"actualcost", 100});
        DynamicObject invoice = bill("ap_finapbill", new Object[] {"expenseitem", 7L, "e_amount", 30});
        invoice.set("billtypeid", 688848270033699840L);
        WfTestData.save(invoice);

        writeOff(invoice, "audit_fee");

        // Checks by invoice bill id, so records left by other tests in the class do not affect the
        // result.
        assertFalse(QueryServiceHelper.exists(RECORD, new QFilter("entry.billid", "=", invoice.getPkValue()).toArray()));
    }

    /**
     * Takes alternating target and source column names and appends the pair entry.billno and
     * billno. It then adds a share amount column with selectvalue "1" and expression "curdata" in
     * place of a source column, and returns the saved mapping id. Example: mapping("org",
     * "calorg") yields org from calorg, entry.billno from billno, and the share amount column.
     */
    private static long mapping(String... columns) {
        DynamicObject mapping = WfTestData.basedata("sbs_billfieldmapping", "targetbill", RECORD);
        // copyOf pads the array with two nulls, and the next two lines fill them with the bill
        // number pair.
        String[] all = Arrays.copyOf(columns, columns.length + 2);
        all[columns.length] = "entry.billno";
        all[columns.length + 1] = "billno";
        // Steps by two, so an odd argument count would push all[i + 1] past the end; callers pass
        // pairs.
        for (int i = 0; i < all.length; i += 2) {
            DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
            column.set("targetobjcol", all[i]);
            column.set("sourcebillcol", all[i + 1]);
        }
        DynamicObject amount = mapping.getDynamicObjectCollection("colsmap").addNew();
        amount.set("targetobjcol", "entry.shareamount");
        amount.set("selectvalue", "1");
        amount.set("expression", "curdata");
        return WfTestData.save(mapping).getLong("id");
    }

    /**
     * Fills a new unsaved object from alternating field name and value arguments; the caller saves
     * it.
     */
    private static DynamicObject row(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** 暂估应付及其暂估分摊的勾稽记录：暂估应付行分摊到 shared */
    private static DynamicObject estimateSharedTo(DynamicObject shared) {
        // The estimate's own row comes first with calentryid 0, then the shared cost record's row
        // with its first entry id.
        DynamicObject estimate = bill("ap_busbill", new Object[] {"e_expenseitem", 7L, "e_amount", 30});
        DynamicObject estRecord = BusinessDataServiceHelper.newDynamicObject(RECORD);
        addRow(estRecord, estimate, 0L);
        addRow(estRecord, shared, entryId(shared, 0));
        WfTestData.save(estRecord);
        return estimate;
    }

    /** 勾稽记录加一行：单据首行，calEntryId 为成本记录分录id（非成本记录为 0） */
    static void addRow(DynamicObject record, DynamicObject bill, long calEntryId) {
        // Only the bill's first entry is recorded, and billtype is the bill's entity name.
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("billtype", bill.getDataEntityType().getName());
        row.set("billid", bill.getPkValue());
        row.set("billentryid", entryId(bill, 0));
        row.set("calentryid", calEntryId);
    }
}
