/*
 * Drives the manual write-off workbench and its variant forms through FormView. Each open picks a
 * fresh org from System.nanoTime, saves a write-off type, a write-back rule, a project match rule
 * and a scheme, and passes the type number as wftypenumber. DefaultFilterPlugin limits the
 * participant grids to that org and dates from 2020-01-01, so each test sees only its own bills.
 * Tests save bills with billstatus C and one unwfqty entry, then query, pick rows and write off.
 * They read unwfqty and record counts back from the database to check what moved on both sides.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.alias;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.basedata;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.billConfig;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.matchRule;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.save;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.scheme;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.wfType;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.writeBackRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 手工核销工作台：发起单（参与方A）与匹配单（参与方B）按项目匹配，核销记录为左右结构，反写两方的未核销数量。
 */
class WfManualPluginTest {

    private static final String SRC = "mstest_wmsrc";

    private static final String TGT = "mstest_wmtgt";

    /** 本用例单据的组织，工作台扩展插件以它与日期作默认查询条件 **/
    private static long org;

    /**
     * Type saved by the latest saveConfig; records() and the wftypenumber parameter both use it.
     */
    private long typeId;

    private long schemeId;

    /**
     * Amounts 4 against 10 differ, so the first wfmanual only asks for confirmation and writes
     * nothing. After Yes, both sides drop from 10 to 6 and B's current amount is refreshed to 6.
     * The second pick pairs 6 with 6, which are equal, so it writes off without a prompt and both
     * bills reach 0.
     */
    @Test
    void pickedRowsAreWrittenOffByHandAfterConfirmingUnequalAmounts() {
        FormView view = open();
        long src = bill(SRC, "P1", 10);
        long tgt = bill(TGT, "P1", 10);
        assertEquals(typeId, ((DynamicObject) view.getModel().getValue("writeofftype")).getLong("id"));
        assertEquals(schemeId, ((DynamicObject) view.getModel().getValue("wfscheme")).getLong("id"));
        view.invokeOperation("query");
        assertEquals(new BigDecimal("10"), view.getModel().getValue("unwfqty_B", 0));

        view.input("unwfqty_cur_A", "4", 0);
        wfmanualFirstRows(view);
        assertEquals("confirm", last(view.getMessages()).kind());
        assertEquals(0, records());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, records());
        assertEquals(6, unwfqty(SRC, src));
        assertEquals(6, unwfqty(TGT, tgt));
        assertEquals(new BigDecimal("6"), view.getModel().getValue("unwfqty_cur_B", 0));

        wfmanualFirstRows(view);
        assertEquals(2, records());
        assertEquals(0, unwfqty(SRC, src));
        assertEquals(0, unwfqty(TGT, tgt));

        view.clickItem("toolbarap", "btnhistorywf");
        ListShowParameter list = (ListShowParameter) last(view.getShownForms());
        assertEquals("mstest_cfgrecord", list.getBillFormId());
        // 本次核销：当前用户最近一次核销序号的记录
        view.clickItem("toolbarap", "btncurwf");
        assertEquals(1, FormHost.open(last(view.getShownForms()), view).getListRows().size());
    }

    /**
     * With onlyequals set, 5 against 3 is rejected when the confirmation is accepted, and nothing
     * is written. Lowering A's current amount to 3 makes the pair equal, so 3 is written off,
     * leaving 5 - 3 = 2 on the source and 0 on the target.
     */
    @Test
    void onlyEqualsWritesOffEqualAmountsAndRefusesDifferingOnes() {
        FormView view = open();
        long src = bill(SRC, "P1", 5);
        long tgt = bill(TGT, "P1", 3);
        view.input("onlyequals", true);
        view.invokeOperation("query");

        wfmanualFirstRows(view);
        String message = assertThrows(KDBizException.class, () -> view.answerConfirm(MessageBoxResult.Yes)).getMessage();
        assertTrue(message.startsWith("数量/金额相等为是"), message);
        assertEquals(0, records());
        assertEquals(5, unwfqty(SRC, src));

        view.input("unwfqty_cur_A", "3", 0);
        wfmanualFirstRows(view);
        assertEquals(1, records());
        assertEquals(2, unwfqty(SRC, src));
        assertEquals(0, unwfqty(TGT, tgt));
    }

    /**
     * With lastwhole set, 4 against 3 is written off whole without a prompt, and both bills reach
     * 0. The record stores 4 in entry.qty for the source and 3 in entry.assqty for the target, the
     * fields the write-back rule links to each side.
     */
    @Test
    void lastWholeWritesTheLastUnequalPairOffWhole() {
        FormView view = open();
        long src = bill(SRC, "P1", 4);
        long tgt = bill(TGT, "P1", 3);
        view.input("lastwhole", true);
        view.invokeOperation("query");

        wfmanualFirstRows(view);
        assertEquals(1, records());
        assertEquals(0, unwfqty(SRC, src));
        assertEquals(0, unwfqty(TGT, tgt));
        DynamicObject entry = QueryServiceHelper.queryOne("mstest_cfgrecord", "entry.qty, entry.assqty",
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertEquals(4, entry.getBigDecimal("entry.qty").intValue());
        assertEquals(3, entry.getBigDecimal("entry.assqty").intValue());
    }

    /**
     * Only the A grid gets the project P1 condition, so A holds one row while B keeps both targets
     * of the org. wfauto pairs rows by the scheme's project rule and writes off only the P1 pair,
     * leaving the P2 target and the unqueried P2 source untouched.
     */
    @Test
    void autoWriteOffMatchesQueriedRowsByTheSchemeRule() {
        FormView view = open();
        long src = bill(SRC, "P1", 10);
        long otherSrc = bill(SRC, "P2", 5);
        long tgt = bill(TGT, "P1", 10);
        long otherTgt = bill(TGT, "P2", 7);
        view.clickItem("advcontoolbarap_a", "querycondition_a");
        FormShowParameter condition = last(view.getShownForms());
        assertEquals(SRC, condition.getCustomParam("billType"));
        JSONObject returnData = new JSONObject();
        returnData.put("filtervalue", filter(",{\"fieldName\":\"project\",\"compareType\":\"=\",\"value\":[{\"value\":\"P1\"}]}"));
        returnData.put("entryKey", "entry_A");
        returnData.put("billEntity", SRC);
        // Closing the condition form with filtervalue, entryKey and billEntity in its return data
        // reloads entry_A with the filtered bills.
        FormHost.open(condition, view).close(returnData);
        assertEquals(1, view.getModel().getEntryRowCount("entry_A"));
        assertEquals(2, view.getModel().getEntryRowCount("entry_B"));

        view.invokeOperation("wfauto");
        assertEquals(1, records());
        assertEquals(0, unwfqty(SRC, src));
        assertEquals(0, unwfqty(TGT, tgt));
        assertEquals(5, unwfqty(SRC, otherSrc));
        assertEquals(7, unwfqty(TGT, otherTgt));
    }

    /**
     * 12 exceeds the 10 outstanding, so input returns false, the field keeps 10 and the
     * workbench's message is the last one shown.
     */
    @Test
    void amountLargerThanTheRowsIsRefused() {
        FormView view = open();
        bill(SRC, "P1", 10);
        view.invokeOperation("query");

        assertFalse(view.input("unwfqty_cur_A", "12", 0));
        assertEquals(new BigDecimal("10"), view.getModel().getValue("unwfqty_cur_A", 0));
        assertEquals("本次核销数量不能超过未核销数量。", last(view.getMessages()).text());
    }

    /**
     * A fresh org per call keeps earlier bills out of the default org filter. saveConfig must run
     * before the type number is read for wftypenumber.
     */
    private FormView open() {
        org = System.nanoTime();
        saveConfig();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mstest_wfmanual");
        parameter.setCustomParam("wftypenumber", QueryServiceHelper.queryOne("msmod_writeofftype", "number",
                new QFilter("id", "=", typeId).toArray()).getString("number"));
        parameter.addCustPlugin(DefaultFilterPlugin.class.getName());
        return FormHost.open(parameter);
    }

    /**
     * Counts records of the current type only, so records from other tests or types are left out.
     */
    private long records() {
        return QueryServiceHelper.query("mstest_cfgrecord", "id", new QFilter("writeofftypeid", "=", typeId).toArray()).size();
    }

    /**
     * 选中两边首行，手工核销
     */
    private static void wfmanualFirstRows(FormView view) {
        view.selectRows("entry_A", 0);
        view.selectRows("entry_B", 0);
        view.invokeOperation("wfmanual");
    }

    /**
     * Reads the first entry's unwfqty and truncates it to long, which holds the whole numbers used
     * here.
     */
    private static long unwfqty(String entity, long billId) {
        return QueryServiceHelper.queryOne(entity, "billentry.unwfqty", new QFilter("id", "=", billId).toArray())
                .getBigDecimal("billentry.unwfqty").longValue();
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Builds the condition JSON from an org row and a bizdate >= 2020-01-01 row, then appends
     * moreRows, which must begin with a comma; filter("") gives just those two rows.
     */
    private static String filter(String moreRows) {
        return "{\"filterRow\":[{\"fieldName\":\"org\",\"compareType\":\"=\",\"value\":[{\"value\":\"" + org + "\"}]},"
                + "{\"fieldName\":\"bizdate\",\"compareType\":\">=\",\"value\":[{\"value\":\"2020-01-01\"}]}" + moreRows + "]}";
    }

    /**
     * Saves a bill with billstatus C, the current org, today's date, the given project and one
     * entry whose unwfqty is the given quantity, and returns its id.
     */
    private static long bill(String entity, String project, int unwfqty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", entity + System.nanoTime());
        bill.set("billstatus", "C");
        bill.set("org", org);
        bill.set("bizdate", new Date());
        bill.set("project", project);
        bill.getDynamicObjectCollection("billentry").addNew().set("unwfqty", BigDecimal.valueOf(unwfqty));
        return save(bill).getLong("id");
    }

    /**
     * 核销类别（发起单、匹配单两个参与方，主字段未核销数量）、按项目匹配的方案、反写两方未核销数量的反写规则
     */
    private void saveConfig() {
        // Index 0 is side A (SRC) and index 1 side B (TGT); the bill types, write-back rules and
        // match rule sides below use the same order.
        long[] aliasIds = {alias(SRC), alias(TGT)};
        DynamicObject wfType = wfType("mstest_cfgrecord", "entry.billno", "billentry.unwfqty", aliasIds);
        for (int i = 0; i < 2; i++) {
            wfType.getDynamicObjectCollection("writeoffbillentry").get(i).set("writeoffbilltype", i == 0 ? SRC : TGT);
        }
        typeId = save(wfType).getLong("id");
        DynamicObject writeBack = basedata("msmod_rewriterule");
        writeBack.set("writeofftype", typeId);
        // SRC's unwfqty is linked to the record's entry.qty and TGT's to entry.assqty, which is
        // why the lastwhole test finds 4 and 3 in those fields.
        writeBackRule(writeBack, aliasIds[0], "billentry.unwfqty", "entry.qty", "1");
        writeBackRule(writeBack, aliasIds[1], "billentry.unwfqty", "entry.assqty", "1");
        save(writeBack);
        // Matching on project is what pairs P1 with P1 in the auto test.
        long ruleId = save(matchRule(typeId, aliasIds[0], aliasIds[1], "project")).getLong("id");
        schemeId = save(scheme(typeId, ruleId)).getLong("id");
    }

    /**
     * 工作台扩展插件：参与方默认按本用例的组织与业务日期查询
     */
    public static class DefaultFilterPlugin extends AbstractFormPlugin implements IWfManualExtService {

        /**
         * Both participant grids start with the org and date rows of filter(""). The plugin is a
         * static class, so it reads the static org set by the latest open.
         */
        @Override
        public String addDefaultPageFilterConditon(IFormView view, String curEntryKey) {
            return filter("");
        }

        @Override
        public List<Map<String, Object>> addFilterGrid(String entityNumber) {
            return null;
        }

        @Override
        public String wfManualConfirmMessage() {
            return "主方与辅方的%s不一致，是否继续核销？";
        }

        @Override
        public String wfQueryCheckMessage(String entityName, String entityNumber) {
            return entityName + "需要组织和日期条件。";
        }

        @Override
        public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageData) {
        }

        @Override
        public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
        }

        @Override
        public void putWfParam(Map<String, Object> params, IFormView view) {
        }
    }

    /**
     * A type whose A-side main field lies in a sub-entry is saved and selected on the open view.
     * One bill entry with sub-entry rows of 3 and 4 must give two A rows rather than one per
     * entry.
     */
    @Test
    void subEntryMainFieldRowsAreKeyedBySubEntryRows() {
        FormView view = open();
        String subBill = "mstest_subentrybill";
        DynamicObject wfType = wfType("mstest_cfgrecord", "entry.billno", "billentry.subentryentity.unwfqty", alias(subBill));
        billConfig(wfType, alias(TGT), "billentry.unwfqty");
        wfType.getDynamicObjectCollection("writeoffbillentry").get(0).set("writeoffbilltype", subBill);
        wfType.getDynamicObjectCollection("writeoffbillentry").get(1).set("writeoffbilltype", TGT);
        long subTypeId = save(wfType).getLong("id");
        save(scheme(subTypeId, save(matchRule(subTypeId, alias(subBill), alias(TGT), "billno")).getLong("id")));
        // Changing the writeofftype field on the open view makes the next query use the sub-entry
        // configuration.
        view.input("writeofftype", subTypeId);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(subBill);
        bill.set("billno", subBill + System.nanoTime());
        bill.set("billstatus", "C");
        bill.set("org", org);
        bill.set("bizdate", new Date());
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        entry.getDynamicObjectCollection("subentryentity").addNew().set("unwfqty", BigDecimal.valueOf(3));
        entry.getDynamicObjectCollection("subentryentity").addNew().set("unwfqty", BigDecimal.valueOf(4));
        save(bill);
        view.invokeOperation("query");
        // 主字段在子分录：每行以子分录行的id为行id
        assertEquals(2, view.getModel().getEntryRowCount("entry_A"));
        for (int i = 0; i < 2; i++) {
            assertEquals(entry.getDynamicObjectCollection("subentryentity").get(i).getPkValue(),
                    view.getModel().getValue("billentryid_A", i));
        }
    }

    /**
     * The entry holds qty 10 and amount 100, so typing 4 as the current quantity must scale the
     * current amount to 100 × 4 / 10 = 40. compareTo ignores scale, so 40.00 would also pass.
     */
    @Test
    void mainAmountOfARowSharesItsChangeToTheAssistAmount() {
        FormView view = open("mstest_wfmanualext", DefaultFilterPlugin.class);
        DynamicObject src = BusinessDataServiceHelper.loadSingle(bill(SRC, "P1", 10), SRC);
        src.getDynamicObjectCollection("billentry").get(0).set("amount", 100);
        save(src);
        view.invokeOperation("query");

        view.input("unwfqty_cur_A", "4", 0);
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) view.getModel().getValue("amount_A_cur", 0)));
    }

    /**
     * open already saved one configuration, and the second saveConfig creates another type. Only
     * that second type is given to CustomFieldPlugin, so switching to it must make the query fill
     * customqty_A with the source's 10.
     */
    @Test
    void switchedTypeTakesItsOwnCurrentField() {
        FormView view = open("mstest_wfmanualext", CustomFieldPlugin.class);
        saveConfig();
        CustomFieldPlugin.typeId = typeId;
        bill(SRC, "P1", 10);
        view.input("writeofftype", typeId);
        view.invokeOperation("query");
        assertEquals(new BigDecimal("10"), view.getModel().getValue("customqty_A", 0));
    }

    /**
     * The mstest_wfmanualisv form uses a prefixed current field; typing 4 there and picking the
     * first rows writes off 4, leaving 6 on the source.
     */
    @Test
    void developerPrefixedCurrentFieldIsWrittenOff() {
        FormView view = open("mstest_wfmanualisv", DefaultFilterPlugin.class);
        long src = bill(SRC, "P1", 10);
        bill(TGT, "P1", 4);
        view.invokeOperation("query");

        view.input("kingdee_unwfqty_cur_A", "4", 0);
        wfmanualFirstRows(view);
        assertEquals(1, records());
        assertEquals(6, unwfqty(SRC, src));
    }

    /**
     * Same setup as open(), but with the form id and extension plugin class chosen by the test.
     */
    private FormView open(String formId, Class<?> plugin) {
        org = System.nanoTime();
        saveConfig();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("wftypenumber", QueryServiceHelper.queryOne("msmod_writeofftype", "number",
                new QFilter("id", "=", typeId).toArray()).getString("number"));
        parameter.addCustPlugin(plugin.getName());
        return FormHost.open(parameter);
    }

    /**
     * 工作台扩展插件：所给核销类别的发起单以“自定义本次核销数量”为本次核销数
     */
    public static class CustomFieldPlugin extends DefaultFilterPlugin {

        /**
         * Static because the plugin instance is created from its class name; the test sets it
         * before the query.
         */
        static long typeId;

        /**
         * Returns customqty_A only for the chosen type's A side; every other type or suffix gives
         * null.
         */
        @Override
        public String manualWriteOffField(Long wfTypeId, String suffix) {
            return wfTypeId == typeId && "_A".equals(suffix) ? "customqty_A" : null;
        }
    }
}
