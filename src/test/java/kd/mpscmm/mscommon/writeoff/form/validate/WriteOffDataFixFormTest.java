package kd.mpscmm.mscommon.writeoff.form.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;

/**
 * 核销数据修复：比较单据的已核销数量与核销记录的合计，生成修复的SQL。
 */
class WriteOffDataFixFormTest {

    @Test
    void queryShowsTheHandChangedQuantityAndGenSqlMendsIt() {
        WriteOffSample.create("dtest", null);
        Object receiptId = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "D-R1", "D1", 10).getPkValue();
        WriteOffSample.saveBill(WriteOffSample.INVOICE, "D-I1", "D1", 6);
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(receiptId), WriteOffSample.RECEIPT, "dtest");
        // 基本数量同数量；再手工把已核销数量改错
        DB.execute(DBRoute.of("scm"), "update t_im_purreceivebillentry set fbaseqty = fqty, fverifiedbaseqty = fverifiedqty,"
            + " funverifybaseqty = funverifyqty, fverifiedqty = 5 where fid = ?", new Object[]{receiptId});

        FormView view = FormHost.open("msmod_wfdatafix");
        view.input("billobj", WriteOffSample.RECEIPT);
        view.input("writeofftype", "A");
        assertEquals("sm_wfrecord", view.getModel().getValue("writeoffrecordentity"));
        String[][] keys = {{"wfqtykey", "billentry.verifiedqty"}, {"wfbaseqtykey", "billentry.verifiedbaseqty"},
            {"unwfqtykey", "billentry.unverifyqty"}, {"unwfbaseqtykey", "billentry.unverifybaseqty"},
            {"writeoffrecordentity", WriteOffSample.RECORD}, {"verifyqtykey", "entry.qty"}};
        for (String[] key : keys) {
            view.input(key[0], key[1]);
        }
        view.<FilterGrid>getControl("billobjfilter").SetValue(SerializationUtils.fromJsonString("{\"filterRow\":[{\"fieldName\":"
            + "\"billno\",\"compareType\":\"=\",\"value\":[{\"value\":\"D-R1\"}]}]}", FilterCondition.class));
        view.click("query");

        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("5/6/4", qty(view, "wfqty") + "/" + qty(view, "verifyqty") + "/" + qty(view, "unwfqty"));
        Object entryId = view.getModel().getValue("entryid", 0);
        view.selectRows("entryentity", 0);
        view.click("gensql");
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        List<String> sqls = shown.getCustomParam("params");
        assertEquals(List.of("update t_im_purreceivebillentry set fverifiedqty = 6,fverifiedbaseqty = 6,funverifyqty = 4,"
            + "funverifybaseqty = 4 where fentryid = " + entryId + ";"), sqls);
        DB.execute(DBRoute.of("scm"), sqls.get(0));
        assertEquals(0, new BigDecimal(6).compareTo(QueryServiceHelper.queryOne(WriteOffSample.RECEIPT,
            "billentry.verifiedqty as q", new QFilter("id", "=", receiptId).toArray()).getBigDecimal("q")));

        // 核销记录钻取：按单据行过滤的核销记录列表
        view.clickHyperLink("entryentity", "baseverifyqty", 0);
        ListShowParameter records = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(WriteOffSample.RECORD, records.getBillFormId());
        assertEquals(1, FormHost.open(records).getListRows().size());
    }

    private static String qty(FormView view, String key) {
        return ((BigDecimal) view.getModel().getValue(key, 0)).stripTrailingZeros().toPlainString();
    }
}
