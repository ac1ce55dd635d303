/*
 * Tests the write-off data fix form msmod_wfdatafix. Each test seeds bills and write-off records,
 * then writes a wrong written-off quantity straight into the bill's table on the scm route. It
 * then drives the form through FormView inputs and clicks. The query fills entryentity with the
 * bill's stored quantities beside the totals summed from the records. gensql opens a form whose
 * "params" custom parameter holds update statements; the tests run them and re-read the bill to
 * check the mended value. The bill object must be chosen before the query runs.
 */
package kd.mpscmm.mscommon.writeoff.form.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.WfTestData;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;

/**
 * 核销数据修复：比较单据的已核销数量与核销记录的合计，生成修复的SQL。
 */
class WriteOffDataFixFormTest {

    @Test
    void queryShowsTheHandChangedQuantityAndGenSqlMendsIt() {
        // Sets up the dtest sample without the generated bill type that the service tests pass as
        // second argument.
        WriteOffSample.create("dtest", null);
        // The receipt holds 10 and the invoice 6 under the same match value D1, so the write-off
        // matches 6 and leaves 4 open on the receipt.
        Object receiptId = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "D-R1", "D1", 10).getPkValue();
        WriteOffSample.saveBill(WriteOffSample.INVOICE, "D-I1", "D1", 6);
        // Writing off the receipt creates the record whose total of 6 the query later compares
        // with the corrupted 5.
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(receiptId), WriteOffSample.RECEIPT, "dtest");
        // 基本数量同数量；再手工把已核销数量改错
        DB.execute(DBRoute.of("scm"), "update t_im_purreceivebillentry set fbaseqty = fqty, fverifiedbaseqty = fverifiedqty,"
            + " funverifybaseqty = funverifyqty, fverifiedqty = 5 where fid = ?", new Object[]{receiptId});

        FormView view = FormHost.open("msmod_wfdatafix");
        view.input("billobj", WriteOffSample.RECEIPT);
        // Choosing type A presets writeoffrecordentity to sm_wfrecord, as asserted next; the loop
        // then overrides each key with this sample's own fields and record entity.
        view.input("writeofftype", "A");
        assertEquals("sm_wfrecord", view.getModel().getValue("writeoffrecordentity"));
        // Pairs of form field and value: the bill's written-off and unwritten-off quantity fields
        // with their base twins, the record entity, and the record entry field that is summed.
        String[][] keys = {{"wfqtykey", "billentry.verifiedqty"}, {"wfbaseqtykey", "billentry.verifiedbaseqty"},
            {"unwfqtykey", "billentry.unverifyqty"}, {"unwfbaseqtykey", "billentry.unverifybaseqty"},
            {"writeoffrecordentity", WriteOffSample.RECORD}, {"verifyqtykey", "entry.qty"}};
        for (String[] key : keys) {
            view.input(key[0], key[1]);
        }
        // The filter limits the query to bill D-R1, so other bills left by other tests do not add
        // rows.
        view.<FilterGrid>getControl("billobjfilter").SetValue(SerializationUtils.fromJsonString("{\"filterRow\":[{\"fieldName\":"
            + "\"billno\",\"compareType\":\"=\",\"value\":[{\"value\":\"D-R1\"}]}]}", FilterCondition.class));
        view.click("query");

        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // In "5/6/4", 5 is the hand-written verifiedqty, 6 is the record's entry.qty total, and 4
        // is the stored unverifyqty (10 − 6), which the corruption did not touch.
        assertEquals("5/6/4", qty(view, "wfqty") + "/" + qty(view, "verifyqty") + "/" + qty(view, "unwfqty"));
        // The entry id is kept to check the where clause of the generated statement.
        Object entryId = view.getModel().getValue("entryid", 0);
        view.selectRows("entryentity", 0);
        view.click("gensql");
        // The statements are taken from the custom parameter "params" of the last form the view
        // showed.
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        List<String> sqls = shown.getCustomParam("params");
        // The written-off fields get the record total 6 and the unwritten-off fields 10 − 6 = 4.
        // The base values equal these because the update above copied each quantity into its base
        // field.
        assertEquals(List.of("update t_im_purreceivebillentry set fverifiedqty = 6,fverifiedbaseqty = 6,funverifyqty = 4,"
            + "funverifybaseqty = 4 where fentryid = " + entryId + ";"), sqls);
        DB.execute(DBRoute.of("scm"), sqls.get(0));
        // compareTo is used so the scale the database returns does not affect the check that
        // verifiedqty is now 6.
        assertEquals(0, new BigDecimal(6).compareTo(QueryServiceHelper.queryOne(WriteOffSample.RECEIPT,
            "billentry.verifiedqty as q", new QFilter("id", "=", receiptId).toArray()).getBigDecimal("q")));

        // 核销记录钻取：按单据行过滤的核销记录列表
        view.clickHyperLink("entryentity", "baseverifyqty", 0);
        // The hyperlink on baseverifyqty opens a list of the record entity filtered to the row.
        // Opening it yields the single record made by the write-off above.
        ListShowParameter records = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(WriteOffSample.RECORD, records.getBillFormId());
        assertEquals(1, FormHost.open(records).getListRows().size());
    }

    @Test
    void presetsOfSalesAndReceivableRecordsMendTheOutBill() {
        // Before the corruption, the out bill entry is consistent. Qty is 10 and base qty 20. The
        // settled (entrust) fields are 6/12 with 4/8 open; the written-off fields are 5/10 with
        // 5/10 open.
        DynamicObject bill = ScmcTestData.bill("im_saloutbill", new Object[]{"qty", 10, "baseqty", 20,
            "entrustverifyqty", 6, "entrustverifybaseqty", 12, "entrustunverifyqty", 4, "entrustunverifybaseqty", 8,
            "verifyqty", 5, "verifybaseqty", 10, "unverifyqty", 5, "unverifybaseqty", 10});
        long entryId = ScmcTestData.entryId(bill, 0);
        // 销售核销记录（分录上的单据行）与应收核销记录（表头或子分录上的单据行）
        DynamicObject wfRecord = BusinessDataServiceHelper.newDynamicObject("sm_wfrecord");
        for (int i = 0; i < 2; i++) {
            DynamicObject row = wfRecord.getDynamicObjectCollection("entry").addNew();
            row.set("billentryid", entryId);
            row.set("verifyqty", new BigDecimal(3));
            row.set("qty", new BigDecimal(6));
        }
        WfTestData.save(wfRecord);
        // The first ar_verifyrecord carries the bill entry on its header with 4 and base 8. The
        // second carries it on a sub-entry row with 1 and base 2.
        DynamicObject verifyRecord = BusinessDataServiceHelper.newDynamicObject("ar_verifyrecord");
        verifyRecord.set("billentryid", entryId);
        verifyRecord.set("verifyqty", new BigDecimal(4));
        verifyRecord.set("verifybaseqty", new BigDecimal(8));
        WfTestData.save(verifyRecord);
        verifyRecord = BusinessDataServiceHelper.newDynamicObject("ar_verifyrecord");
        DynamicObject subRow = verifyRecord.getDynamicObjectCollection("entry").addNew();
        subRow.set("e_billentryid", entryId);
        subRow.set("e_verifyqty", BigDecimal.ONE);
        subRow.set("e_verifybaseqty", new BigDecimal(2));
        WfTestData.save(verifyRecord);
        // 手工改错已结算数量与已核销数量
        DB.execute(DBRoute.of("scm"), "update t_im_saloutbillentry_r set fentrustverifyqty = 7, fverifyqty = 9 where fentryid = ?",
            new Object[]{entryId});

        FormView view = FormHost.open("msmod_wfdatafix");
        view.input("billobj", "im_saloutbill");
        view.<FilterGrid>getControl("billobjfilter").SetValue(SerializationUtils.fromJsonString("{\"filterRow\":[{\"fieldName\":"
            + "\"billno\",\"compareType\":\"=\",\"value\":[{\"value\":\"" + bill.getString("billno") + "\"}]}]}",
            FilterCondition.class));
        // Each preset holds: the type, the expected "stored/recomputed/open" string, the set
        // clause, and the field and value read back. For A, 6 is verifyqty 3 + 3 of the sale
        // records, not their qty. For B, 5 is 4 + 1 from the receivable records and base 10 is 8 +
        // 2, so open is 10 − 5 = 5 and base 20 − 10 = 10.
        String[][] presets = {{"A", "7/6/4", "fentrustverifyqty = 6,fentrustverifybaseqty = 12,fentrustunverifyqty = 4,"
            + "fentrustunverifybaseqty = 8", "billentry.entrustverifyqty", "6"},
            {"B", "9/5/5", "fverifyqty = 5,fverifybaseqty = 10,funverifyqty = 5,funverifybaseqty = 10", "billentry.verifyqty", "5"}};
        for (String[] preset : presets) {
            // The same view is reused, so setting writeofftype again re-applies that type's preset
            // keys before each query.
            view.input("writeofftype", preset[0]);
            view.click("query");
            assertEquals(preset[1], qty(view, "wfqty") + "/" + qty(view, "verifyqty") + "/" + qty(view, "unwfqty"));
            view.selectRows("entryentity", 0);
            view.click("gensql");
            // Unlike the first test, the shown form is opened and its parameter is read from the
            // opened view.
            FormView text = FormHost.open(view.getShownForms().get(view.getShownForms().size() - 1));
            List<String> sqls = text.getFormShowParameter().getCustomParam("params");
            assertEquals(List.of("update t_im_saloutbillentry_r set " + preset[2] + " where fentryid = " + entryId + ";"), sqls);
            DB.execute(DBRoute.of("scm"), sqls.get(0));
            // The read-back value is stripped of trailing zeros so that "6.0000" compares equal to
            // "6".
            assertEquals(preset[4], QueryServiceHelper.queryOne("im_saloutbill", preset[3] + " as q",
                new QFilter("id", "=", bill.getPkValue()).toArray()).getBigDecimal("q").stripTrailingZeros().toPlainString());
        }
    }

    /**
     * Reads row 0 of the given field as plain text without trailing zeros, e.g. 5.0000 gives "5".
     * A value that is not a BigDecimal throws a ClassCastException, and null throws a
     * NullPointerException.
     */
    private static String qty(FormView view, String key) {
        return ((BigDecimal) view.getModel().getValue(key, 0)).stripTrailingZeros().toPlainString();
    }

    @Test
    void queryAsksForTheBillObjectAndListsEveryEntryRow() {
        FormView view = FormHost.open("msmod_wfdatafix");
        // With no bill object chosen, the query only adds the message checked next and fills no
        // rows.
        view.click("query");
        assertEquals("请先选择单据对象。", view.getMessages().get(view.getMessages().size() - 1).text());

        // A receipt with entries of 10 and 5 and no write-off, so every quantity is still open.
        WriteOffSample.saveBill(WriteOffSample.RECEIPT, "D-R2", "D1", 10, "D2", 5);
        view.input("billobj", WriteOffSample.RECEIPT);
        view.input("writeofftype", "A");
        // Each item is split on the colon into form key and field. The base keys point at the same
        // non-base fields, and no record entity or record quantity key is given.
        for (String key : new String[]{"wfqtykey:verifiedqty", "wfbaseqtykey:verifiedqty", "unwfqtykey:unverifyqty",
            "unwfbaseqtykey:unverifyqty"}) {
            view.input(key.split(":")[0], "billentry." + key.split(":")[1]);
        }
        view.<FilterGrid>getControl("billobjfilter").SetValue(SerializationUtils.fromJsonString("{\"filterRow\":[{\"fieldName\":"
            + "\"billno\",\"compareType\":\"=\",\"value\":[{\"value\":\"D-R2\"}]}]}", FilterCondition.class));
        view.click("query");
        // One row per bill entry, with unwfqty 10 then 5 in entry order.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("10/5", qty(view, "unwfqty") + "/"
            + ((BigDecimal) view.getModel().getValue("unwfqty", 1)).stripTrailingZeros().toPlainString());
    }
}
