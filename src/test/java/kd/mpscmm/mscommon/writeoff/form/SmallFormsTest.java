/*
 * Opens four small forms through the form host and checks what a user sees. The plugins come from
 * each form's metadata, so the test only supplies a form id and, where needed, the "mdlog" custom
 * parameter. The checks cover the hidden expression tab on a new query condition, and Markdown
 * text shown as passed or left null.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/**
 * 四个小表单经表单宿主打开（插件来自表单元数据）后用户看到的内容。
 */
class SmallFormsTest {

    @Test
    void newQueryConditionHidesExpressionTab() {
        FormView view = FormHost.open("mscommon_query_condition");

        // On a new query condition, the expression tab page is hidden.
        assertFalse(view.isVisible("tabpageap_expression"));
    }

    @Test
    void kdtxLogShowsMarkdownPassedByCaller() {
        // A Markdown table is passed to check that the text reaches the control unchanged, line
        // breaks included.
        String md = "| 事务 | 结果 |\n|---|---|\n| 核销 | 成功 |\n";
        FormView view = FormHost.open(withMdlog("msmod_kdtxlog", md));

        Markdown markdown = view.getControl("markdownap");
        assertEquals(md, markdown.getText());
    }

    @Test
    void matchConditionLeavesMarkdownEmptyWithoutText() {
        FormView view = FormHost.open(withMdlog("msmod_matchcondition", ""));

        Markdown markdown = view.getControl("markdownap");
        // An empty mdlog leaves the control's text null, not "".
        assertNull(markdown.getText());
    }

    @Test
    void matchConditionShowsMarkdownPassedByCaller() {
        FormView view = FormHost.open(withMdlog("msmod_matchcondition", "### 匹配条件\nmaterial = material"));

        Markdown markdown = view.getControl("markdownap");
        assertEquals("### 匹配条件\nmaterial = material", markdown.getText());
        // Showing the text adds no message to the view.
        assertTrue(view.getMessages().isEmpty());
    }

    /**
     * Every Markdown form here reads its text from the "mdlog" custom parameter.
     */
    private static FormShowParameter withMdlog(String formId, String mdlog) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("mdlog", mdlog);
        return p;
    }
}
