/*
 * Lets subclass forms pick a field from a bill's metadata tree. Subclasses list control groups
 * through getSelectFieldKey; registerListener adds a click listener to each group's field-name
 * control. A click resolves the chosen bill and opens the column tree page with a callback whose
 * action id is that field-name key. closedCallBack finds the group again by that id and writes the
 * chosen text and id into the current row of the group's entry.
 */
package kd.mpscmm.mscommon.writeoff.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.mscommon.writeoff.common.cols.SimpleStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.SelectParams;
import kd.mpscmm.mscommon.writeoff.common.helper.MetaHelper;
import kd.mpscmm.mscommon.writeoff.common.util.ColsTreeUtil;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.form.entity.FormSelectFieldKey;

/**
 * 核销表单插件基类：取值方法；点击getSelectFieldKey()中的字段名称时打开所选单据的字段树，选择后回填字段名称、字段标识
 */
public abstract class AbstractWfFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getSelectFieldKey is called again in click and closedCallBack; the groups it returns at
        // each call decide which events are handled.
        for (FormSelectFieldKey selectFieldKey : getSelectFieldKey()) {
            this.addClickListeners(selectFieldKey.getFieldNameKey());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on controls outside every group find nothing and are ignored.
        FormSelectFieldKey selectFieldKey = findSelectFieldKey(((Control) evt.getSource()).getKey());
        if (selectFieldKey == null) {
            return;
        }
        String billEntity = getSelectBillEntity(selectFieldKey);
        if (billEntity == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择单据。", "AbstractWfFormPlugin_0",
                "mpscmm-mscommon-writeoff"));
            return;
        }
        SelectParams params = new SelectParams();
        // The tree is built from the bill's entity number with SimpleStrategy.
        params.setJsonTree(new MetaHelper(new SimpleStrategy(), billEntity).buildTree2JSON());
        // The callback's action id is the field-name key, which is how closedCallBack maps the
        // result back to its group.
        getView().showForm(FormUtils.readyColsTreePage(params,
            new CloseCallBack(this, selectFieldKey.getFieldNameKey())));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        FormSelectFieldKey selectFieldKey = findSelectFieldKey(e.getActionId());
        if (selectFieldKey == null) {
            return;
        }
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        // A null or empty result leaves both fields unchanged; when several fields come back only
        // the first is used.
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject field = JSONObject.parseObject(data.get(0).toString());
        // Name and key are written to whichever row of the entry is current when the page closes.
        int row = getModel().getEntryCurrentRowIndex(selectFieldKey.getEntryKey());
        getModel().setValue(selectFieldKey.getFieldNameKey(), field.getString("text"), row);
        getModel().setValue(selectFieldKey.getFieldKeyKey(), field.getString("id"), row);
    }

    /**
     * 需选择单据字段的控件组，默认无
     */
    protected List<FormSelectFieldKey> getSelectFieldKey() {
        return Collections.emptyList();
    }

    private FormSelectFieldKey findSelectFieldKey(String fieldNameKey) {
        for (FormSelectFieldKey selectFieldKey : getSelectFieldKey()) {
            if (selectFieldKey.getFieldNameKey().equals(fieldNameKey)) {
                return selectFieldKey;
            }
        }
        return null;
    }

    /**
     * 所选单据的实体标识：单据字段为核销单据别名时取其单据
     */
    private String getSelectBillEntity(FormSelectFieldKey selectFieldKey) {
        String billEntryKey = selectFieldKey.getBillAliasEntryKey();
        // Row -1 is passed when billAliasEntryKey is null, the case where the bill field sits on
        // the header.
        int row = billEntryKey == null ? -1 : getModel().getEntryCurrentRowIndex(billEntryKey);
        DynamicObject bill = (DynamicObject) getValue(selectFieldKey.getBillEntityKey(), row);
        // A value carrying a wfbill property is a write-off bill alias, so its underlying bill is
        // used instead.
        if (bill != null && bill.getDataEntityType().getProperties().containsKey("wfbill")) {
            bill = bill.getDynamicObject("wfbill");
        }
        // The bill number is the entity key MetaHelper builds the tree from; null makes click show
        // the select-bill tip.
        return bill == null ? null : bill.getString("number");
    }

    protected Object getValue(String key) {
        return getModel().getValue(key);
    }

    protected Object getValue(String key, int row) {
        return getModel().getValue(key, row);
    }

    protected String getStrValue(String key) {
        return toStr(getValue(key));
    }

    protected String getStrValue(String key, int row) {
        return toStr(getValue(key, row));
    }

    private static String toStr(Object value) {
        // A null value stays null rather than becoming the text "null".
        return value == null ? null : value.toString();
    }
}
