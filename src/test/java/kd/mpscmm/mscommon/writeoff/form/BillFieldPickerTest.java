/*
 * Drives two field-picker forms through the form host, the way a user clicks and picks. On
 * msmod_loadbillfield the test checks the guard message when no bill is chosen, then picking a
 * plain field, then picking a basedata field whose referenced property is chosen through a
 * combo-select form. It also checks that a sub-entry field can be picked. On msmod_wfrelation it
 * picks source and target fields, and the chosen field's display name and key land in separate
 * model fields.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.form.FormTestData.lastMessage;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.lastShown;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.pickField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/**
 * 单据字段选择：取值字段（LoadBillFieldEdit，含基础资料的引用属性）与核销关系（WfrecordEditPlugin）。
 */
class BillFieldPickerTest {

    @Test
    void loadBillFieldReturnsFieldAndReferencedProperty() {
        FormView view = FormHost.open("msmod_loadbillfield");
        IDataModel model = view.getModel();
        // Adds entry row 0, which every later getValue(..., 0) reads.
        view.invokeOperation("newentry");
        view.click("fieldname");
        // Clicking the field name before a bill is entered must not open a tree; it only shows
        // this message.
        assertEquals("请先选择单据。", lastMessage(view));

        view.input("billentity", "mstest_sdkbill");
        view.click("fieldname");
        pickField(view, lastShown(view), "billentry.qty");
        assertEquals("billentry.qty", model.getValue("fieldkey", 0));
        // A quantity field has no referenced properties, so asking for one throws KDBizException
        // instead of opening a picker.
        assertThrows(KDBizException.class, () -> view.click("reffield"));

        view.click("fieldname");
        pickField(view, lastShown(view), "billentry.material");
        assertEquals("billentry.material", model.getValue("fieldkey", 0));
        // For a basedata field, the click opens ide_comboitemsselect, and its "comboProp" list
        // holds the referenced properties as Value entries.
        view.click("reffield");
        FormShowParameter select = lastShown(view);
        assertEquals("ide_comboitemsselect", select.getFormId());
        List<Map<String, Object>> items = select.getCustomParam("comboProp");
        assertTrue(items.stream().anyMatch(i -> "masterid".equals(i.get("Value"))));
        // Closing the select form with a JSON "expression" is how the chosen property comes back
        // and is written into reffield.
        FormHost.open(select, view).close("{\"expression\":\"masterid\"}");
        assertEquals("masterid", model.getValue("reffield", 0));
    }

    @Test
    void loadBillFieldOffersSubEntryFieldsOfAnEntryWithoutOwnFields() {
        FormView view = FormHost.open("msmod_loadbillfield");
        view.invokeOperation("newentry");
        view.input("billentity", "mstest_subentrybill");
        view.click("fieldname");
        // The key keeps the full path through the entry and its sub-entry.
        pickField(view, lastShown(view), "billentry.subentryentity.unwfqty");
        assertEquals("billentry.subentryentity.unwfqty", view.getModel().getValue("fieldkey", 0));
    }

    @Test
    void wfRelationReturnsSourceAndTargetField() {
        FormView view = FormHost.open("msmod_wfrelation");
        IDataModel model = view.getModel();
        view.click("sourcefieldname");
        // With no source bill type entered, the click opens no form at all.
        assertTrue(view.getShownForms().isEmpty());

        view.input("sourcebilltype", "mstest_rulesrc");
        view.input("targetbilltype", "mstest_ruletgt");
        view.click("sourcefieldname");
        pickField(view, lastShown(view), "remark");
        view.click("targetfieldname");
        pickField(view, lastShown(view), "qty");
        // The caption of the picked node goes to the name field, and its id goes to the key field.
        assertEquals("备注", model.getValue("sourcefieldname"));
        assertEquals("remark", model.getValue("sourcefield"));
        assertEquals("数量", model.getValue("targetfieldname"));
        assertEquals("qty", model.getValue("targetfield"));
    }
}
