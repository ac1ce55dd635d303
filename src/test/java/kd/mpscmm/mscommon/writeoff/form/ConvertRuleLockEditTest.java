/*
 * Checks that the view-detail action of a convert-rule F7 field opens the saved rule as a locked
 * page. The test saves a botp_crlist record, registers the helper's handler on a form, and
 * triggers the detail action for that record. It then inspects the show parameters and the opened
 * rule view.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.BotpPushHelper;

/**
 * 转换规则字段“查看详情”经 BotpPushHelper.showConvertRuleEdit 打开只读的转换规则页。
 */
class ConvertRuleLockEditTest {

    @Test
    void ruleDetailOpensReadOnlyConvertRule() {
        // The source and target entity numbers saved here are the values the test later expects in
        // the SourceBill and TargetBill parameters.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        rule.set("number", "sm_salorder_im_saloutbill");
        rule.set("sourceentitynumber", "sm_salorder");
        rule.set("targetentitynumber", "im_saloutbill");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        Object ruleId = rule.getPkValue();
        FormView editor = FormHost.open("test_convertruleref");
        // The helper is attached to the "botprule" field before the detail click, which the next
        // call then goes through.
        BotpPushHelper.showConvertRuleEdit(editor, "botprule");

        editor.viewF7Detail("botprule", ruleId);

        // The detail action is expected to be the only form shown so far, so index 0 is the rule
        // page.
        FormShowParameter shown = editor.getShownForms().get(0);
        assertEquals("botp_convertrule", shown.getFormId());
        assertEquals("sm_salorder", shown.getCustomParam("SourceBill"));
        assertEquals("im_saloutbill", shown.getCustomParam("TargetBill"));
        // The page is opened with VIEW status, not EDIT.
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        FormView ruleView = FormHost.open(shown, editor);
        // Save, write-back and the tree view are hidden on the opened rule view.
        assertFalse(ruleView.isVisible("btnsave"));
        assertFalse(ruleView.isVisible("btnwriteback"));
        assertFalse(ruleView.isVisible("tbar_treeview"));
        // The design tab stays visible but is disabled, so the rule can be seen but not edited.
        assertFalse(ruleView.isEnabled("tbctrl_design"));
        assertTrue(ruleView.isVisible("tbctrl_design"));
        // Opening the page must not leave the model marked as changed.
        assertFalse(ruleView.getModel().getDataChanged());
    }
}
