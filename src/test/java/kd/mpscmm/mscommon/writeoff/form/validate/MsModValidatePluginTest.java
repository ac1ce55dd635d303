/*
 * Runs the validation form msmod_validate on bills of a sample type, clicking its buttons in
 * sequence on one view. prematch groups the selected receipt and lists candidates, and schemematch
 * reports the bills matched under the chosen schemes as map text in the last message.
 * showselectfield lists query fields per type, wfexecute performs the write-off, and the snapshot
 * operations save and list a snapshot. Each step reads the entry rows, messages or shown forms the
 * earlier clicks left, so the click order matters.
 */
package kd.mpscmm.mscommon.writeoff.form.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormHost;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;

/**
 * 核销校验工具：对所选单据试运行流程核销（分组、预匹配、执行）、方案匹配与核销快照。
 */
class MsModValidatePluginTest {

    /**
     * Bills pair by material: receipt V-R1 (10) with invoice V-I1 (6), and receipt V-R2 (3) with
     * invoice V-I2 (5).
     */
    @Test
    void dryRunsMatchAndSnapshotsOfTheSelectedBill() {
        WriteOffSample sample = WriteOffSample.create("vtest", null);
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "V-R1", "V1", 10);
        DynamicObject invoice = WriteOffSample.saveBill(WriteOffSample.INVOICE, "V-I1", "V1", 6);
        DynamicObject invoice2 = WriteOffSample.saveBill(WriteOffSample.INVOICE, "V-I2", "V2", 5);
        DynamicObject receipt2 = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "V-R2", "V2", 3);
        long schemeId = QueryServiceHelper.queryOne("msmod_scheme", "id",
            new QFilter("writeofftype", "=", sample.typeId).toArray()).getLong("id");
        FormView view = FormHost.open("msmod_validate");
        // 所选单据类型的操作列表
        view.input("billtype", WriteOffSample.RECEIPT);
        List<String> ops = new ArrayList<>();
        for (ComboItem item : view.<ComboEdit>getControl("writeoffop").getComboItems()) {
            ops.add(item.getValue());
        }
        assertTrue(ops.contains("audit"), ops.toString());
        view.input("writeoffop", "vtest");
        // One billlist row holding V-R1, selected, is the input for prematch.
        view.getModel().createNewEntryRow("billlist");
        view.input("billno", "V-R1", 0);
        view.selectRows("billlist", 0);

        view.click("prematch");
        DynamicObjectCollection groups = view.getModel().getEntryEntity("schemeset_entry");
        assertEquals(1, groups.size());
        assertEquals(schemeId, groups.get(0).getDynamicObject("schemeset_name").getLong("id"));
        DynamicObjectCollection objs = groups.get(0).getDynamicObjectCollection("subentryentity");
        assertEquals("V-R1", objs.get(0).getString("wfobjbillno"));
        // compareTo rather than equals, so the scale of the stored 10 does not matter.
        assertEquals(0, BigDecimal.TEN.compareTo(objs.get(0).getBigDecimal("wfnum")));
        List<String> candidates = new ArrayList<>();
        for (DynamicObject row : groups.get(0).getDynamicObjectCollection("submatchentry")) {
            // Each candidate is written as billno/matchobjtype/matchnum, and stripTrailingZeros
            // turns a stored 6.00 into 6.
            candidates.add(row.getString("matchobjbillno") + "/" + row.getString("matchobjtype") + "/" + row.getBigDecimal("matchnum").stripTrailingZeros());
        }
        // 候选只有同物料的发票 V-I1
        assertEquals(List.of("V-I1/1/6"), candidates);

        view.getModel().setValue("wfschemes", new Object[]{schemeId});
        view.click("schemematch");
        // 所选单据按所选方案匹配到的单据
        assertEquals("{" + receipt.getPkValue() + "=[" + invoice.getPkValue() + "]}", lastMessage(view));
        // 两个分组（物料 V1、V2）的单据各自只得到本组匹配到的单据
        view.getModel().createNewEntryRow("billlist");
        view.input("billno", "V-R2", 1);
        view.selectRows("billlist", 0, 1);
        view.click("schemematch");
        // The expected matches are built as a map and compared with the message by their toString
        // text.
        Map<Object, Set<Object>> matched = new HashMap<>(16);
        matched.put(receipt.getPkValue(), Set.of(invoice.getPkValue()));
        matched.put(receipt2.getPkValue(), Set.of(invoice2.getPkValue()));
        assertEquals(matched.toString(), lastMessage(view));
        // Reselecting only V-R1 leaves the later execution and snapshot steps to the first
        // receipt.
        view.selectRows("billlist", 0);

        // 各核销类别的查询字段在多行文本表单中展示
        view.click("showselectfield");
        // The field list comes from the params parameter of the last shown form; it holds one
        // string for the single write-off type.
        FormView text = FormHost.open(view.getShownForms().get(view.getShownForms().size() - 1));
        List<String> queryStrs = text.getFormShowParameter().getCustomParam("params");
        assertEquals(1, queryStrs.size());
        assertTrue(queryStrs.get(0).startsWith("WriteOffType:采购收货与发票核销——")
            && queryStrs.get(0).contains("billentry.unverifyqty as unverifyqty"), queryStrs.toString());

        // Execution writes off 6 of 10, leaving 4 unverified on V-R1; the record lists the receipt
        // before the invoice by entry.seq.
        view.click("wfexecute");
        assertEquals("4", QueryServiceHelper.queryOne(WriteOffSample.RECEIPT, "billentry.unverifyqty as q",
            new QFilter("id", "=", receipt.getPkValue()).toArray()).getBigDecimal("q").stripTrailingZeros().toPlainString());
        List<String> recordRows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(WriteOffSample.RECORD, "entry.billno as billno",
            new QFilter("writeofftypeid", "=", sample.typeId).toArray(), "entry.seq")) {
            recordRows.add(row.getString("billno"));
        }
        assertEquals(List.of("V-R1", "V-I1"), recordRows);

        // 快照取本次可核销数量的一半（剩余 4 的一半）
        view.invokeOperation("addsnapshot");
        view.invokeOperation("checksnapshot");
        // checksnapshot shows a list whose rows are the snapshot ids, which are then queried for
        // qty.
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        List<Object> snapshots = FormHost.open(list).getListRows();
        assertEquals(1, snapshots.size());
        assertEquals("2", QueryServiceHelper.queryOne("msmod_wf_sp", "qty", new QFilter("id", "in", snapshots).toArray())
            .getBigDecimal("qty").stripTrailingZeros().toPlainString());
    }

    @Test
    void schemeMatchOfABillWithoutRowsFindsNothing() {
        WriteOffSample sample = WriteOffSample.create("vempty", null);
        // Saved with only a bill number, so the receipt has no entry rows.
        WriteOffSample.saveBill(WriteOffSample.RECEIPT, "V-R0");
        long schemeId = QueryServiceHelper.queryOne("msmod_scheme", "id",
            new QFilter("writeofftype", "=", sample.typeId).toArray()).getLong("id");
        FormView view = FormHost.open("msmod_validate");
        view.input("billtype", WriteOffSample.RECEIPT);
        view.getModel().createNewEntryRow("billlist");
        view.input("billno", "V-R0", 0);
        view.selectRows("billlist", 0);
        view.getModel().setValue("wfschemes", new Object[]{schemeId});
        // 没有分录行的单据不形成分组，匹配结果为空
        view.click("schemematch");
        assertEquals("{}", lastMessage(view));
    }

    /**
     * Text of the latest message, where schemematch puts its result.
     */
    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1).text();
    }
}
