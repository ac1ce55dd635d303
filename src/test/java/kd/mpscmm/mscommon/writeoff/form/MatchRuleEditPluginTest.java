/*
 * Exercises the match-rule form through the form host. The tests check that relation bills are
 * limited to the write-off type's bills and that conditions need both bills first. They check how
 * picking a source field fills or clears the target field, and that only same-type fields are
 * offered as targets. Preset rows are guarded against deletion, and changing a bill or the
 * write-off type clears dependent rows. Each test starts from fresh aliases and a fresh type held
 * in instance fields. Some tests open saved rules through open(), while others build a relation
 * row by hand with relationWithSrcProject.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.alias;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.basedata;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.relation;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.save;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.find;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.lastMessage;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.lastShown;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.pickField;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.wfType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

/**
 * 匹配规则表单：匹配关系的单据限于核销类别的单据，字段成对选择，预置行与子分录新增的检查，切换核销类别。
 */
class MatchRuleEditPluginTest {

    /**
     * These are instance fields, so JUnit's per-method instance gives every test its own aliases
     * and type, and none shares state with another.
     */
    private final long src = alias("mstest_rulesrc");

    private final long tgt = alias("mstest_ruletgt");

    /**
     * The type's bills are exactly src and tgt. Tests that need other bills build a second type.
     */
    private final long type = wfType(src, tgt);

    @Test
    void relationBillsAndFieldPairs() {
        FormView view = FormHost.open("msmod_matchrule");
        IDataModel model = view.getModel();
        view.invokeOperation("newentry");
        // Without a write-off type, the bill F7 is not opened (null) and a message asks for the
        // type first.
        assertNull(view.selectF7("srcbilltype", 0));
        assertEquals("请先录入核销类别。", lastMessage(view));

        view.input("writeofftype", type);
        FormView f7 = FormHost.open(view.selectF7("targetbilltype", 0), view);
        // Once the type is set, the target bill list holds exactly the type's two aliases and
        // nothing else.
        assertEquals(Set.of(src, tgt), new HashSet<>(f7.getListRows()));

        // A condition row needs both bills of the relation row. With neither bill set, the
        // operation fails.
        assertFalse(view.invokeOperation("newentry_a").isSuccess());
        assertEquals("请先选择匹配关系分录的源单据和目标单据。", lastMessage(view));
        view.input("srcbilltype", src, 0);
        view.clickItem("advcontoolbarap1", "newentry_a");
        // With only the source bill set, the message names the missing target bill.
        assertEquals("请先选择匹配关系分录的目标单据。", lastMessage(view));
        view.input("targetbilltype", tgt, 0);
        view.clickItem("advcontoolbarap1", "newentry_a");
        assertEquals(1, model.getEntryRowCount("matchcditsubentry"));

        // 长文本的源字段：目标字段为内码及分录内码
        view.input("emptyequal", Boolean.TRUE, 0);
        view.click("srcbillfieldname");
        pickField(view, lastShown(view), "remark");
        assertEquals("remark", model.getValue("srcbillfieldkey", 0));
        // Picking the long-text remark field fills the target by itself with the id and entry-id
        // pair. The same pick forces emptyequal to false and the comparison to "=".
        assertEquals("id,entryid", model.getValue("targetbillfieldkey", 0));
        assertEquals(NounLang.idAndEntryId(), model.getValue("targetbillfieldname", 0));
        assertEquals(Boolean.FALSE, model.getValue("emptyequal", 0));
        assertEquals("=", model.getValue("comparison", 0));

        // 改选普通字段清掉内码目标；目标字段只列出同类型字段
        view.click("srcbillfieldname");
        pickField(view, lastShown(view), "project");
        // Re-picking an ordinary source field clears the id/entry-id target to "" instead of
        // keeping it.
        assertEquals("", model.getValue("targetbillfieldkey", 0));
        view.click("targetbillfieldname");
        FormShowParameter tree = lastShown(view);
        // The source is now "project", so the target tree leaves out qty, whose type differs.
        assertNull(find(JSONObject.parseObject((String) tree.getCustomParam("jsonTree")), "qty"));
        pickField(view, tree, "project");
        assertEquals("项目", model.getValue("srcbillfieldname", 0));
        assertEquals("project", model.getValue("targetbillfieldkey", 0));
        assertEquals("=", model.getValue("comparison", 0));
    }

    @Test
    void targetFieldTreeKeepsSubEntryFieldsOfTheSameType() {
        long subBill = alias("mstest_subentrybill");
        // The target bill here is one whose entry has no project-type field of its own, only its
        // sub-entry has.
        FormView view = relationWithSrcProject(wfType(src, subBill), subBill);
        // 分录下没有同类型字段，子分录的同类型字段仍可选
        view.click("targetbillfieldname");
        pickField(view, lastShown(view), "billentry.subentryentity.subproject");
        assertEquals("billentry.subentryentity.subproject", view.getModel().getValue("targetbillfieldkey", 0));
    }

    @Test
    void presetConditionRowIsNotDeleted() {
        DynamicObject rule = basedata("msmod_matchrule");
        rule.set("writeofftype", type);
        // The rule holds one preset condition row (row 0) and one ordinary row (row 1).
        DynamicObjectCollection conditions = relation(rule, src, tgt).getDynamicObjectCollection("matchcditsubentry");
        conditions.addNew().set("mseispreset", Boolean.TRUE);
        conditions.addNew().set("srcbillfieldkey", "project");
        rule.set("ispreset", Boolean.TRUE);
        FormView view = open(rule);
        // A preset rule locks its write-off type.
        assertFalse(view.isEnabled("writeofftype"));

        view.selectRows("matchcditsubentry", 0, 1);
        view.clickItem("advcontoolbarap1", "deleteentry_a");
        assertEquals("系统预置的分录行不能删除。", lastMessage(view));
        // A selection that includes the preset row is refused as a whole, so even the ordinary row
        // stays and the count remains 2.
        assertEquals(2, view.getModel().getEntryRowCount("matchcditsubentry"));

        view.selectRows("matchcditsubentry", 1);
        view.clickItem("advcontoolbarap1", "deleteentry_a");
        // Selecting only the ordinary row deletes it, and the preset row is left at index 0.
        assertEquals(1, view.getModel().getEntryRowCount("matchcditsubentry"));
        assertTrue((Boolean) view.getModel().getValue("mseispreset", 0));
    }

    @Test
    void changedBillClearsItsFieldsAndEmptyRows() {
        DynamicObject rule = basedata("msmod_matchrule");
        rule.set("writeofftype", type);
        DynamicObjectCollection conditions = relation(rule, src, tgt).getDynamicObjectCollection("matchcditsubentry");
        // The pairs are: row 0 is remark with the id/entry-id target, row 1 is project with
        // project, and row 2 has an empty source with a project target.
        String[][] rows = {{"remark", "id,entryid"}, {"project", "project"}, {"", "project"}};
        for (String[] row : rows) {
            DynamicObject condition = conditions.addNew();
            condition.set("srcbillfieldkey", row[0]);
            condition.set("targetbillfieldkey", row[1]);
            condition.set("targetbillfieldname", row[1]);
        }
        FormView view = open(rule);
        IDataModel model = view.getModel();

        view.input("targetbilltype", alias("mstest_cfgtgt"), 0);
        // Changing the target bill clears every target field key, except the id/entry-id pair. Row
        // 2 is then left with both keys empty and is dropped, so 3 rows become 2, and row 1 keeps
        // "project" with an empty target.
        assertEquals(2, model.getEntryRowCount("matchcditsubentry"));
        assertEquals(NounLang.idAndEntryId(), model.getValue("targetbillfieldname", 0));
        assertEquals("project", model.getValue("srcbillfieldkey", 1));
        assertEquals("", model.getValue("targetbillfieldkey", 1));

        view.input("srcbilltype", alias("mstest_cfgsrc"), 0);
        // Changing the source bill clears the source keys too. Row 1 is then empty on both sides
        // and is dropped, leaving only row 0, with an empty source and the id/entry-id target.
        assertEquals(1, model.getEntryRowCount("matchcditsubentry"));
        assertEquals("", model.getValue("srcbillfieldkey", 0));
        assertEquals("id,entryid", model.getValue("targetbillfieldkey", 0));
    }

    @Test
    void typeWithOtherBillsAsksAndClearsRelations() {
        FormView view = FormHost.open("msmod_matchrule");
        IDataModel model = view.getModel();
        view.input("writeofftype", type);
        view.input("description", "发起单对匹配单");
        view.invokeOperation("newentry");
        view.input("srcbilltype", src, 0);

        view.input("writeofftype", wfType(tgt, src));
        // A type with the same two bills in a different order raises no prompt and keeps the
        // relation row.
        assertTrue(view.getMessages().isEmpty());
        assertEquals(1, model.getEntryRowCount("matchrelateentry"));

        view.input("writeofftype", wfType(src, alias("mstest_cfgsrc")));
        // A type that lacks tgt raises a confirm prompt before anything is cleared.
        assertEquals("confirm", view.getMessages().get(0).kind());
        view.answerConfirm(MessageBoxResult.Yes);
        // Answering Yes empties the relation rows and keeps the new type, and the description is
        // cleared as well.
        assertEquals(0, model.getEntryRowCount("matchrelateentry"));
        assertNotNull(model.getValue("writeofftype"));
        // A null description counts as cleared in the same way as "".
        assertEquals("", model.getValue("description") == null ? "" : model.getValue("description"));
    }

    /** 新建匹配规则的一条单据关系（源单为 src），源单字段选“项目”。 */
    private FormView relationWithSrcProject(long wfType, long targetBill) {
        // The form opens on the given type, with src as source bill and the given bill as target,
        // and one condition row whose source is "project".
        FormView view = FormHost.open("msmod_matchrule");
        view.input("writeofftype", wfType);
        view.invokeOperation("newentry");
        view.input("srcbilltype", src, 0);
        view.input("targetbilltype", targetBill, 0);
        view.clickItem("advcontoolbarap1", "newentry_a");
        view.click("srcbillfieldname");
        pickField(view, lastShown(view), "project");
        return view;
    }

    /** 打开保存后的匹配规则。 */
    private static FormView open(DynamicObject rule) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("msmod_matchrule");
        // The rule is saved first so that its primary key exists to open the form on.
        p.setPkId(save(rule).getPkValue());
        return FormHost.open(p);
    }

    @Test
    void clearedFieldNameStillOpensTheOtherSidesPicker() {
        // The starting state is a src-to-tgt relation with "project" already picked on the source
        // side.
        FormView view = relationWithSrcProject(type, tgt);
        IDataModel model = view.getModel();
        view.click("targetbillfieldname");
        pickField(view, lastShown(view), "project");

        // 清空源字段名称后点目标字段名称，反之亦然：字段树照常打开
        view.input("srcbillfieldname", "", 0);
        view.click("targetbillfieldname");
        pickField(view, lastShown(view), "billno");
        assertEquals("billno", model.getValue("targetbillfieldkey", 0));
        view.input("targetbillfieldname", "", 0);
        view.click("srcbillfieldname");
        pickField(view, lastShown(view), "project");
        assertEquals("project", model.getValue("srcbillfieldkey", 0));
    }
}
