/*
 * Form plugin for a transaction log record that reads the current entry rows and header fields and
 * opens other forms from them. Before binding, it fills the "operate" combo with the operations of
 * the bill chosen in "srcbillentity", and it shows "reqinfo" only when the parameter manager
 * allows it. After an operation, the operation key selects what happens: the match condition of
 * the current "entryentity1" row opens, a markdown log table for the current "entryentity" row
 * opens, or that row's transaction is retried. Toolbar clicks open the record list filtered by
 * this log's sequence and type, or a modal keyed by the trace id.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.constant.TxOperationResult;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.sdk.api.KdtxBusinessHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.helper.PageShowHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * @Description Transaction journal - form
 */
public class WriteOffNlogEdit extends AbstractWfFormPlugin {

    @Override
    public void registerListener(EventObject eventObject) {
        // The base registration runs first, then the "toolbarap" listener is added so that its
        // clicks reach itemClick.
        super.registerListener(eventObject);
        // 工具栏添加监听
        this.addItemClickListeners("toolbarap");
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both steps run before data binding, so the combo items and the "reqinfo" visibility are
        // set when values are bound.
        this.wfOpComboItems();
        this.showKDTXParam();
    }

    private void showKDTXParam() {
        WriteOffParamManager manager = WriteOffParamManager.create();
        // "reqinfo" stays hidden unless isLogKdtxParam returns true.
        this.getView().setVisible(manager.isLogKdtxParam(), "reqinfo");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Only the three keys below do anything; any other operation key falls through with no
        // effect.
        String key = e.getOperateKey();
        if (key.equals("detailcondition")) {
            this.showMatchCondition();
        } else if (key.equals("showkdtxmsg")) {
            this.showKdtxMsg();
            // 重试事务流程
        } else if (key.equals("retry")) {
            this.kdtxRetry();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only "querywriteoffrecord" and "querykdtxbiz" are handled; other toolbar items do
        // nothing here.
        switch (evt.getItemKey()) {
            // 冲销记录
            case "querywriteoffrecord":
                showWriteOffRecord();
                break;
            case "querykdtxbiz":
                showWriteOffBussiness();
                break;
            default:
                break;
        }

    }


    /**
     * Fills the operation combo with the operations of the source bill
     */
    private void wfOpComboItems() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("srcbillentity");
        // When no source bill is selected, the combo keeps whatever items it already had.
        if (value != null) {
            List<ComboItem> operationItems = new ArrayList<>(16);
            String formId = value.getString("number");
            // 单据标识
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
            // Each operation's "key" becomes the combo value and its "name" map becomes the
            // localized caption, in the order the metadata returns them.
            for (Map<String, Object> op : ops) {
                String opKey = (String) op.get("key");
                operationItems.add(new ComboItem(LocaleString.fromMap((Map<String, String>) op.get("name")), opKey));
            }
            ComboEdit woffEdit = (ComboEdit) this.getView().getControl("operate");
            woffEdit.setComboItems(operationItems);
        }
    }

    private void kdtxRetry() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // A negative index means no row is current, so the retry is silently skipped.
        if (currentRowIndex < 0) {
            return;
        }
        Object taskstatus = this.getModel().getEntryEntity("entryentity").get(currentRowIndex)
            .get("taskstatus");
        // Only status "S" counts as finished; any other value, including null, leads to a retry
        // when the row has a non-empty business id.
        if (!"S".equals(taskstatus)) {
            Object businessid = this.getModel().getEntryEntity("entryentity").get(currentRowIndex)
                .get("businessid");
            if (businessid == null || "".equals(businessid)) {
                return;
            }
            // The retry is keyed by "msmod_writeoff" plus the row's business id, and the tip
            // appears right after the call returns.
            KdtxBusinessHelper.manuallyRetry("msmod_writeoff", businessid.toString());
            this.getView().showTipNotification(ResManager.loadKDString("任务已重新发起，请稍后。",
                "WriteOffNlogEdit_TASK_RETRY_SUCESS", "mpscmm-mscommon-writeoff", new Object[0]));
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("任务已完成，无需重试。", "WriteOffNlogEdit_NO_TASK_RETRY", "mpscmm-mscommon-writeoff", new Object[0]));
        }
    }

    private void showKdtxMsg() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (currentRowIndex < 0) {
            return;
        }
        Object businessid = this.getModel().getEntryEntity("entryentity").get(currentRowIndex)
            .get("businessid");
        if (businessid == null || "".equals(businessid)) {
            return;
        }
        // The query uses the same "msmod_writeoff" key and business id as kdtxRetry, so it shows
        // the log of the transaction that a retry would restart.
        List<TxLogInfo> msg = KdtxBusinessHelper.queryTxLogInfo("msmod_writeoff", businessid.toString());
        String markDownStr = this.buildMarkDownStr(msg);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_kdtxlog");
        // The markdown text is passed to the modal "msmod_kdtxlog" form under the custom parameter
        // "mdlog".
        showParameter.getCustomParams().put("mdlog", markDownStr);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds a pipe-separated table with a header of seven localized column names, a separator row
     * of seven "----" cells and one row per log entry. For example, two entries give four lines,
     * and an empty list gives only the header and the separator.
     */
    private String buildMarkDownStr(List<TxLogInfo> msg) {
        StringBuilder sb = new StringBuilder();
        String txdesc = ResManager.loadKDString("事务场景描述", "WriteOffNLogInfo_txdesc", "mpscmm-mscommon-writeoff", new Object[0]);
        String actiontype = ResManager.loadKDString("事务操作阶段", "WriteOffNLogInfo_actiontype", "mpscmm-mscommon-writeoff", new Object[0]);
        String branchdesc = ResManager.loadKDString("分支事务场景", "WriteOffNLogInfo_branchdesc", "mpscmm-mscommon-writeoff", new Object[0]);
        String tiggertype = ResManager.loadKDString("触发方式", "WriteOffNLogInfo_tiggertype", "mpscmm-mscommon-writeoff", new Object[0]);
        String txrs = ResManager.loadKDString("事务结果", "WriteOffNLogInfo_txrs", "mpscmm-mscommon-writeoff", new Object[0]);
        String createtime = ResManager.loadKDString("创建时间", "WriteOffNLogInfo_createtime", "mpscmm-mscommon-writeoff", new Object[0]);
        String endertime = ResManager.loadKDString("结束时间", "WriteOffNLogInfo_endertime", "mpscmm-mscommon-writeoff", new Object[0]);
        // 表头
        sb.append(txdesc).append("|").append(actiontype).append("|").append(branchdesc).append("|").append(tiggertype)
            .append("|").append(txrs).append("|").append(createtime).append("|").append(endertime).append("\n");
        // 分隔符
        sb.append("----").append("|").append("----").append("|").append("----").append("|").append("----").append("|")
            .append("----").append("|").append("----").append("|").append("----").append("\n");
        // Stored codes are turned into display names through the ActionType, TriggerType and
        // TxOperationResult lookups, and the trigger type is parsed from a string to an int first.
        // A null branch description becomes an empty cell so that each row keeps seven columns.
        // The last cell holds the updated time under the end-time header.
        for (TxLogInfo txLogInfo : msg) {
            // 事务描述
            sb.append(txLogInfo.getTxDesc()).append("|");
            // 阶段
            sb.append(ActionType.get(txLogInfo.getActionType()).getName()).append("|");
            // 分支事务场景
            sb.append(txLogInfo.getBranchDesc() == null ? "" : txLogInfo.getBranchDesc()).append("|");
            // 触发类型
            sb.append(TriggerType.get(Integer.parseInt(txLogInfo.getTriggerType())).getName()).append("|");
            // 事务结果
            sb.append(TxOperationResult.get(txLogInfo.getResult()).getName()).append("|");
            // 创建时间
            sb.append(CommonUtils.getDateString2(txLogInfo.getCreateTime())).append("|");
            // 更新时间
            sb.append(CommonUtils.getDateString2(txLogInfo.getUpdatedTime())).append("\n");
        }
        return sb.toString();
    }


    /**
     * Opens the match condition of the current row
     */
    private void showMatchCondition() {
        // This handler reads the second entry, "entryentity1", not "entryentity".
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity1");
        Object logInfo = this.getModel()
            .getEntryEntity("entryentity1")
            .get(currentRowIndex)
            .get("matchcondition_tag");
        FormShowParameter showParameter = new FormShowParameter();
        // 此标识为弹出窗体标识
        showParameter.setFormId("msmod_matchcondition");
        // 往弹出窗体传递参数
        showParameter.getCustomParams().put("mdlog", logInfo);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void showWriteOffRecord() {
        DynamicObject wftype = (DynamicObject) getValue("wftype");
        // The type's "writeoffrecordbill" reference names the entity whose list is opened.
        DynamicObject wfRecordObj = wftype.getDynamicObject("writeoffrecordbill");
        String wfRecordEntity = wfRecordObj.getString("number");
        String wfSeq = (String) getValue("wfseq");
        // The list is limited to records whose "wfseq" equals this log's sequence and whose
        // "writeofftypeid" equals the type's primary key.
        ListShowParameter listParam = PageShowHelper.getBaseDataListParam(wfRecordEntity,
            new QFilter("wfseq", "=", wfSeq).and("writeofftypeid", "=", wftype.getPkValue()));
        getView().showForm(listParam);
    }

    private void showWriteOffBussiness() {
        // The header "traceid" is passed unchanged to the modal "msmod_kdtxbiz_info" form.
        String traceId = (String) getValue("traceid");
        FormShowParameter showParameter = new FormShowParameter();
        // 此标识为弹出窗体标识
        showParameter.setFormId("msmod_kdtxbiz_info");
        // 往弹出窗体传递参数
        showParameter.getCustomParams().put("traceid", traceId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

}
