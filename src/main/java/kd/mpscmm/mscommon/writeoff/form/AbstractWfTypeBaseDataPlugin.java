package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按核销类别配置的基础资料（匹配规则等）编辑插件基类：
 * 新增时带入核销类别；预置数据不可改核销类别；切换核销类别前确认并清空与核销类别相关的数据
 */
public abstract class AbstractWfTypeBaseDataPlugin extends AbstractWfFormPlugin implements BeforeF7SelectListener {

    /**
     * Model key of the write-off type field, used for reading, setting, enabling and matching
     * change events.
     */
    private static final String WRITEOFFTYPE = "writeofftype";

    /**
     * Callback id that tells this confirm dialog apart from others routed to confirmCallBack.
     */
    private static final String CHANGE_CALLBACK = "writeofftypechange";

    /**
     * Page cache key for the previous type id. The change and the dialog answer arrive as separate
     * events, so the id is kept here in between.
     */
    private static final String OLD_WFTYPE_CACHE = "oldwritetypeid";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller opening the form may pass the type id. Without it the field stays empty.
        Object wfTypeId = getView().getFormShowParameter().getCustomParam("wftypeid");
        if (wfTypeId != null) {
            // Set inside init so it counts as initial data, not a user edit, and the
            // change-confirm flow does not run on a new record.
            getModel().beginInit();
            getModel().setValue(WRITEOFFTYPE, wfTypeId);
            getModel().endInit();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String presetKey = presetKey();
        // Only an explicit TRUE in the preset field locks the type. A null key or a null/false
        // value leaves it editable.
        if (presetKey != null && Boolean.TRUE.equals(getModel().getValue(presetKey))) {
            getView().setEnable(Boolean.FALSE, WRITEOFFTYPE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!WRITEOFFTYPE.equals(e.getProperty().getName())) {
            return;
        }
        // Only the first change entry is read.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        // Because && binds tighter than ||, this means: oldValue == null || (newValue != null &&
        // notPop...). Filling an empty type never asks. Clearing a type always asks.
        // notPopWriteOffChange is only consulted when both values are set.
        if (oldValue == null || newValue != null && notPopWriteOffChange(oldValue, newValue)) {
            return;
        }
        // Stored as text because the page cache holds strings. The callback parses it back with
        // Long.valueOf, so the pk must be a long.
        getPageCache().put(OLD_WFTYPE_CACHE, String.valueOf(oldValue.getPkValue()));
        // The new value is already in the model. The answer only decides between clearing
        // dependent data and reverting.
        getView().showConfirm(ResManager.loadKDString("修改核销类别将清空与核销类别相关的数据，是否继续？",
            "AbstractWfTypeBaseDataPlugin_0", "mpscmm-mscommon-writeoff"), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener(CHANGE_CALLBACK, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (!CHANGE_CALLBACK.equals(e.getCallBackId())) {
            return;
        }
        // Only Yes clears. Any other result restores the old type.
        if (MessageBoxResult.Yes.equals(e.getResult())) {
            clearWriteOffType();
        } else {
            // The revert runs inside init so it does not raise propertyChanged again and reopen
            // the dialog. updateView is then needed to show the restored value.
            getModel().beginInit();
            getModel().setValue(WRITEOFFTYPE, Long.valueOf(getPageCache().get(OLD_WFTYPE_CACHE)));
            getModel().endInit();
            getView().updateView(WRITEOFFTYPE);
        }
        // Removed after either branch so a stale id cannot leak into a later change.
        getPageCache().remove(OLD_WFTYPE_CACHE);
    }

    /**
     * 核销类别参与单据（核销单据别名）的id
     */
    protected List<Object> getWriteOffTypeBillAlias() {
        // Returns an empty list when no type is chosen. Otherwise it holds distinct alias ids in
        // entry order, and entries without an alias are skipped.
        List<Object> ids = new ArrayList<>(16);
        DynamicObject wfType = (DynamicObject) getModel().getValue(WRITEOFFTYPE);
        if (wfType == null) {
            return ids;
        }
        // The model value may not carry the bill entries, so the full type is loaded from cache
        // before reading them.
        wfType = BusinessDataServiceHelper.loadSingleFromCache(wfType.getPkValue(), "msmod_writeofftype");
        for (DynamicObject billEntry : wfType.getDynamicObjectCollection("writeoffbillentry")) {
            DynamicObject billAlias = billEntry.getDynamicObject("wfbillalias");
            if (billAlias != null && !ids.contains(billAlias.getPkValue())) {
                ids.add(billAlias.getPkValue());
            }
        }
        return ids;
    }

    /**
     * 系统预置标识字段，无时为空
     */
    protected String presetKey() {
        // Null means the form has no preset flag and the type stays editable.
        return null;
    }

    /**
     * 清空与核销类别相关的数据
     */
    protected abstract void clearWriteOffType();

    /**
     * 新旧核销类别的单据相同时无需确认、保留数据
     */
    protected boolean notPopWriteOffChange(DynamicObject oldWfType, DynamicObject newWfType) {
        // The default always returns false, so every change between two set types asks for
        // confirmation. Override it to skip the dialog and keep the data.
        return false;
    }
}
