/*
 * Tests the write-off setup guide, which lists enabled write-off types in wftypeentry. Focusing a
 * type row fills subentryentity with one card per config record of that type, ordered as in
 * DATA_TYPES. The tests open, add, disable, enable and delete cards from there, and after each
 * change they focus the type row again so the cards reload. Data is saved straight to the host
 * database through the shared sample helpers.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.basedata;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.save;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.config;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 方案设置向导：按核销类别列出其方案、规则等配置资料，打开或新增一条。
 */
class WriteOffGuideEditTest {

    /**
     * This order is the expected card order and also the expected list of data types that
     * addbasedata offers.
     */
    private static final List<String> DATA_TYPES = Arrays.asList("msmod_scheme", "msmod_matchrule",
        "msmod_rewriterule", "msmod_sharerule", "msmod_schemeset", "msmod_recordfieldgroup");

    @Test
    void listsTypesWithTheirConfigAndOpensOne() {
        long typeId = save(basedata("msmod_writeofftype")).getLong("id");
        List<Long> configIds = new ArrayList<>(16);
        for (String entity : DATA_TYPES) {
            // msmod_recordfieldgroup links to its type through "wftype", while every other config
            // entity uses "writeofftype".
            configIds.add(config(entity, "msmod_recordfieldgroup".equals(entity) ? "wftype" : "writeofftype", typeId));
        }
        DynamicObject disabled = basedata("msmod_writeofftype");
        disabled.set("enable", Boolean.FALSE);
        long disabledId = save(disabled).getLong("id");

        FormView view = FormHost.open("msmod_writeoffguide");
        IDataModel model = view.getModel();
        // A disabled type is not listed by default, so row() returns -1.
        assertEquals(-1, row(model, disabledId));
        int row = row(model, typeId);
        view.focusRow("wftypeentry", row);
        // Focusing the type row loads exactly one card per config record, six here.
        assertEquals(DATA_TYPES.size(), model.getEntryRowCount("subentryentity"));
        for (int i = 0; i < DATA_TYPES.size(); i++) {
            assertEquals(DATA_TYPES.get(i), model.getValue("carddatatype", i));
            assertEquals(configIds.get(i), model.getValue("dataid", i));
            // Each card also carries the loaded record, in a field named after the card's entity.
            assertEquals(configIds.get(i), ((DynamicObject) model.getValue(DATA_TYPES.get(i), i)).getPkValue());
        }

        // Card row 1 is the match rule. Clicking it opens that record in EDIT status, tied to the
        // same type.
        view.clickRow("subentryentity", 1, true);
        BaseShowParameter edit = (BaseShowParameter) lastShown(view);
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        FormView rule = FormHost.open(edit, view);
        assertEquals("msmod_matchrule", rule.getFormId());
        assertEquals(typeId, ((DynamicObject) rule.getModel().getValue("writeofftype")).getPkValue());

        view.search("filtercontainerap", Collections.singletonList(new QFilter("id", "=", disabledId)),
            Collections.emptyList());
        // An explicit id filter replaces the default listing, so the disabled type appears as the
        // only row.
        assertEquals(1, model.getEntryRowCount("wftypeentry"));
        assertEquals(0, row(model, disabledId));
    }

    @Test
    void newConfigRecordGetsTheSelectedType() {
        long typeId = save(basedata("msmod_writeofftype")).getLong("id");
        FormView view = FormHost.open("msmod_writeoffguide");
        view.focusRow("wftypeentry", row(view.getModel(), typeId));

        view.invokeOperation("addbasedata");
        FormShowParameter select = lastShown(view);
        List<Map<String, Object>> items = select.getCustomParam("comboProp");
        // The select form offers every entity of DATA_TYPES, in that order.
        assertEquals(DATA_TYPES, items.stream().map(i -> i.get("Value")).collect(Collectors.toList()));
        // Closing the select form with the chosen entity opens that entity's form in ADDNEW, with
        // the focused type already filled in.
        FormHost.open(select, view).close("{\"expression\":\"msmod_matchrule\"}");

        BaseShowParameter addNew = (BaseShowParameter) lastShown(view);
        assertEquals(OperationStatus.ADDNEW, addNew.getStatus());
        FormView rule = FormHost.open(addNew, view);
        assertEquals("msmod_matchrule", rule.getFormId());
        assertEquals(typeId, ((DynamicObject) rule.getModel().getValue("writeofftype")).getPkValue());

        view.invokeOperation("newwftype");
        assertEquals("msmod_writeofftype", lastShown(view).getFormId());
        assertEquals(OperationStatus.ADDNEW, lastShown(view).getStatus());
    }

    @Test
    void disablesEnablesDeletesSelectedCardsAndRefreshes() {
        long typeId = save(basedata("msmod_writeofftype")).getLong("id");
        long schemeId = config("msmod_scheme", "writeofftype", typeId);
        long ruleId = config("msmod_matchrule", "writeofftype", typeId);
        FormView view = FormHost.open("msmod_writeoffguide");
        // Narrowing the list to this type makes it row 0 for the rest of the test.
        view.search("filtercontainerap", Collections.singletonList(new QFilter("id", "=", typeId)),
            Collections.emptyList());
        IDataModel model = view.getModel();
        view.focusRow("wftypeentry", 0);

        // Card row 0 is the scheme, because msmod_scheme comes first in DATA_TYPES.
        view.selectRows("subentryentity", 0);
        view.invokeOperation("disablebasedata");
        // Disabling is saved to the database, not only to the card.
        assertEquals(Boolean.FALSE, BusinessDataServiceHelper.loadSingle(schemeId, "msmod_scheme").get("enable"));
        // Focusing the row again reloads the cards, which is what makes the new enable flag
        // visible in the model. A tip message reports the result.
        view.focusRow("wftypeentry", 0);
        assertEquals(Boolean.FALSE, ((DynamicObject) model.getValue("msmod_scheme", 0)).get("enable"));
        assertEquals("tip", view.getMessages().get(view.getMessages().size() - 1).kind());

        view.invokeOperation("enablebasedata");
        view.focusRow("wftypeentry", 0);
        assertEquals(Boolean.TRUE, ((DynamicObject) model.getValue("msmod_scheme", 0)).get("enable"));

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "msmod_scheme");
        scheme.set("matchrule", ruleId);
        // The scheme now references the match rule, so deleting the rule card is expected to be
        // refused.
        save(scheme);
        view.selectRows("subentryentity", 1);
        assertEquals(ruleId, model.getValue("dataid", 1));
        view.invokeOperation("deletebasedata");
        // The refusal is shown as a message that mentions the reference, and both cards are still
        // there afterwards.
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).text().contains("引用"));
        view.focusRow("wftypeentry", 0);
        assertEquals(Arrays.asList(schemeId, ruleId), dataIds(model));

        scheme.set("matchrule", null);
        save(scheme);
        view.selectRows("subentryentity", 1);
        view.invokeOperation("deletebasedata");
        // Once the reference is removed, the same delete removes the record from the database.
        assertNull(BusinessDataServiceHelper.loadSingle(ruleId, "msmod_matchrule"));
        view.focusRow("wftypeentry", 0);
        assertEquals(Collections.singletonList(schemeId), dataIds(model));

        long rewriteId = config("msmod_rewriterule", "writeofftype", typeId);
        // A record saved outside the form shows up only after refresh, and the filtered list still
        // holds just this type.
        view.invokeOperation("refresh");
        assertEquals(1, model.getEntryRowCount("wftypeentry"));
        view.focusRow("wftypeentry", 0);
        assertEquals(Arrays.asList(schemeId, rewriteId), dataIds(model));
    }

    /**
     * Collects the dataid of every card, in row order, so one assertion can compare the whole card
     * list.
     */
    private static List<Object> dataIds(IDataModel model) {
        List<Object> ids = new ArrayList<>(16);
        for (int i = 0; i < model.getEntryRowCount("subentryentity"); i++) {
            ids.add(model.getValue("dataid", i));
        }
        return ids;
    }

    /**
     * Returns the wftypeentry row whose type key equals typeId, or -1 when the type is not listed.
     */
    private static int row(IDataModel model, long typeId) {
        for (int i = 0; i < model.getEntryRowCount("wftypeentry"); i++) {
            if (Long.valueOf(typeId).equals(((DynamicObject) model.getValue("writeofftype", i)).getPkValue())) {
                return i;
            }
        }
        return -1;
    }
}
