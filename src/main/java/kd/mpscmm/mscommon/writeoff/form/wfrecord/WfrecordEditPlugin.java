/*
 * Lets a user pick a source or target field from a field tree and writes the choice back into the
 * bill. Clicking either field-name control reads the matching bill type; if one is set, its number
 * builds a JSON field tree shown in a popup. The clicked control's key travels as the popup's
 * action id, so on close it routes the result to the right pair of fields. The first selected
 * node's text fills the name field and its id fills the paired key field.
 */
package kd.mpscmm.mscommon.writeoff.form.wfrecord;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.cols.SimpleStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.SelectParams;
import kd.mpscmm.mscommon.writeoff.common.helper.MetaHelper;
import kd.mpscmm.mscommon.writeoff.common.util.ColsTreeUtil;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;

/**
 * 核销关系表单编辑插件
 *
 */
public class WfrecordEditPlugin extends AbstractBillPlugIn {

    /**
     * The two keys registered here must match the cases in click and closedCallBack, or the popup
     * never opens or its result is dropped.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //设置控件点击事件
        addClickListeners("sourcefieldname", "targetfieldname");
    }


    @Override
    public void click(EventObject e) {

        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        // Each name control is paired with the bill type field whose entity supplies its field
        // tree.
        switch (key) {
            case "sourcefieldname":
                clickFieldName(e, key, "sourcebilltype");
                break;
            case "targetfieldname":
                clickFieldName(e, key, "targetbilltype");
                break;
            default:
                break;
        }


    }

    /**
     * 点击字段名称
     * @param e
     * @param key
     * @param billType
     */
    private void clickFieldName( EventObject e, String key, String billType) {
        DynamicObject bill = (DynamicObject) getModel().getValue(billType);
        // With no bill type chosen there is no entity to build a tree from, so the click does
        // nothing.
        if (null == bill) {
            return;
        }
        // 获取单据编码，需要根据单据编码去初始化字段树。
        showColsTreePage(bill.getString("number"), null, key);
        return;
    }

    /**
     * A null strategy falls back to SimpleStrategy, which is always the case when called from
     * clickFieldName.
     */
    private void showColsTreePage(String entityNumber, IColsSelectStrategy colsSelectStrategy, String actionId) {
        if (null == colsSelectStrategy) {
            colsSelectStrategy = new SimpleStrategy();
        }

        SelectParams selectParams = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(colsSelectStrategy, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        selectParams.setJsonTree(jsonTree);
        // The action id carried by the callback is how closedCallBack later knows which control
        // opened the popup.
        FormShowParameter fp = FormUtils.readyColsTreePage(selectParams, new CloseCallBack(this, actionId));
        this.getView().showForm(fp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String key = e.getActionId();

        switch (key) {
            case "sourcefieldname":
                // For example, action id "sourcefieldname" puts the node text into sourcefieldname
                // and its id into sourcefield.
                callBackFieldName(e, key, "sourcefield");
                break;
            case "targetfieldname":
                callBackFieldName(e, key, "targetfield");
                break;
            default:
                break;
        }

    }

    private void callBackFieldName(ClosedCallBackEvent e, String fieldName, String fieldKey) {

        JSONArray data = ColsTreeUtil.parseReturnData(e);

        // A cancelled or empty selection leaves both fields unchanged.
        if (null == data || data.isEmpty()) {
            return;
        }
        // Only the first returned node is used; any further selected nodes are ignored.
        JSONObject dataJson = JSONObject.parseObject(data.get(0).toString());

        handleValues(dataJson, fieldName, fieldKey);

    }

    private void handleValues(JSONObject dataJson, String fieldName, String fieldKey) {
        IDataModel model = this.getModel();
        model.setValue(fieldName, dataJson.get("text"));
        model.setValue(fieldKey, dataJson.get("id"));
    }
}
