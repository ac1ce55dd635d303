/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the host's view of an open form (opened by FormHost). Plug-ins
 * see it as IFormView; what would reach the user's screen (shown forms, messages, confirm boxes, visibility and
 * enabling of controls) is recorded here for the caller to read, and the caller raises the user's actions through
 * it (input, click, clickItem, invokeOperation, selectF7, answerConfirm, closeChild ...).
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    /** 用户看到的一条提示：kind 为 tip / error / success / message / confirm。 */
    public record Message(String kind, String text) {
    }

    private final String formId;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final Map<String, Control> controls;
    private final Map<String, String[]> operations;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private List<Object> listRows = new ArrayList<>();
    private AbstractFormDataModel model;
    private ConfirmCallBackListener pendingConfirm;
    FormView(String formId, FormShowParameter parameter, FormView parent, Map<String, Control> controls,
             Map<String, String[]> operations) {
        this.formId = formId;
        this.parameter = parameter;
        this.parent = parent;
        this.controls = controls;
        this.operations = operations;
        for (Control c : controls.values()) {
            c.setView(this);
        }
    }

    void setModel(AbstractFormDataModel model) {
        this.model = model;
    }

    void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public String getFormId() {
        return formId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** 控件是否可用：查看状态下字段都锁定，除非插件另行设置。 */
    public boolean isEnabled(String key) {
        Boolean v = enable.get(key);
        if (v != null) {
            return v;
        }
        return parameter.getStatus() != OperationStatus.VIEW || model.getProperty(key) == null;
    }

    @Override
    public void showForm(FormShowParameter p) {
        // Only records the parameter; unlike the platform, nothing is opened. A caller opens it by
        // passing the recorded parameter to FormHost.open, with this view as parent so that close
        // reaches closeChild.
        shownForms.add(p);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add(new Message("tip", msg));
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add(new Message("error", msg));
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add(new Message("success", msg));
    }

    @Override
    public void showMessage(String msg) {
        messages.add(new Message("message", msg));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(new Message("confirm", msg));
        // The options argument is ignored, unlike the platform, where it picks the box's buttons.
        // Only one listener is kept, so a second showConfirm before answerConfirm replaces the
        // first, and only the latest plug-in gets confirmCallBack.
        pendingConfirm = listener;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** 宿主没有客户端，界面刷新无事可做：数据都在模型里。 */
    @Override
    public void updateView() {
    }

    /**
     * Empty, unlike the platform, where this sends the field's current value (or the row's cell,
     * in the overload below) to the client; readers here must take values from the model.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String[] op = operations.get(operateKey);
        if (op == null) {
            throw new KDBizException(String.format("表单%s中不存在操作%s", formId, operateKey));
        }
        FormOperate operate = new FormOperate(operateKey, formId, op[2]);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        OperationResult result = FormHost.runOperation(this, op[0], op[1]);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    // ---------------- 用户操作（由测试或示例调用） ----------------

    /** 用户在字段中录入值：beforeFieldPostBack 未取消则写入模型（触发 propertyChanged）。 */
    public boolean input(String key, Object value) {
        return input(key, value, -1);
    }

    public boolean input(String key, Object value, int row) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(controls.get(key), key, value, row);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeFieldPostBack(e);
            if (e.isCancel()) {
                return false;
            }
        }
        model.setValue(key, value, row);
        return true;
    }

    /** 用户点击控件。 */
    public void click(String key) {
        control(key, Control.class).click();
    }

    /** 用户点击工具栏按钮；按钮绑定了同名操作时再执行该操作。 */
    public void clickItem(String toolbarKey, String itemKey) {
        if (control(toolbarKey, Toolbar.class).itemClick(itemKey, itemKey) && operations.containsKey(itemKey)) {
            invokeOperation(itemKey);
        }
    }

    /** 用户把焦点移到分录的某行。 */
    public void focusRow(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
    }

    /** 用户在分录中勾选行（焦点移到第一行）。 */
    public void selectRows(String entryKey, int... rows) {
        control(entryKey, EntryGrid.class).selectRows(rows);
        if (rows.length > 0) {
            focusRow(entryKey, rows[0]);
        }
    }

    /** 用户单击或双击分录行。 */
    public void clickRow(String entryKey, int row, boolean doubleClick) {
        focusRow(entryKey, row);
        control(entryKey, AbstractGrid.class).rowClick(row, doubleClick);
    }

    /** 用户点击分录中的超链接单元格。 */
    public void clickHyperLink(String entryKey, String fieldKey, int row) {
        focusRow(entryKey, row);
        control(entryKey, AbstractGrid.class).hyperLinkClick(fieldKey, row);
    }

    /** 用户在过滤面板中搜索。 */
    public void search(String containerKey, List<QFilter> filters, List<QFilter> fastFilters) {
        control(containerKey, FilterContainer.class).search(filters, fastFilters);
    }

    void setListRows(List<Object> listRows) {
        this.listRows = listRows;
    }

    /** 列表上显示的单据主键（按插件设置的排序）。 */
    public List<Object> getListRows() {
        return listRows;
    }

    /** 用户在列表中勾选单据。 */
    public void selectListRows(Object... pks) {
        control("billlistap", BillList.class).select(pks);
    }

    /** 用户打开基础资料字段的 F7 列表：返回要打开的列表参数，被插件取消时返回 null。 */
    public ListShowParameter selectF7(String fieldKey, int row) {
        if (row >= 0) {
            IDataEntityProperty prop = model.getProperty(fieldKey);
            focusRow(prop.getParent().getName(), row);
        }
        ListShowParameter p = control(fieldKey, BasedataEdit.class).beforeF7Select(row);
        if (p != null) {
            shownForms.add(p);
        }
        return p;
    }

    /** 用户查看基础资料字段引用的资料：插件未取消时打开该资料。 */
    public void viewF7Detail(String fieldKey, Object pkId) {
        if (control(fieldKey, BasedataEdit.class).beforeF7ViewDetail(pkId)) {
            BaseShowParameter p = new BaseShowParameter();
            p.setFormId(((BasedataProp) model.getProperty(fieldKey)).getBaseEntityId());
            p.setPkId(pkId);
            p.setStatus(OperationStatus.VIEW);
            showForm(p);
        }
    }

    /** 用户回答确认框。 */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        if (l == null) {
            throw new KDBizException("没有待回答的确认框");
        }
        pendingConfirm = null;
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), result));
    }

    /** 本表单打开的子表单关闭并返回数据：回调子表单参数中 CloseCallBack 指定的插件。 */
    public void closeChild(FormShowParameter shown, Object returnData) {
        CloseCallBack cb = shown.getCloseCallBack();
        if (cb == null) {
            return;
        }
        IFormPlugin target = cb.getPlugin();
        for (IFormPlugin p : plugins) {
            if (target == null && p.getClass().getName().equals(cb.getClassName())) {
                target = p;
            }
        }
        if (target != null) {
            target.closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    /** 关闭本表单，把数据返回给打开它的表单。 */
    public void close(Object returnData) {
        if (parent != null) {
            parent.closeChild(parameter, returnData);
        }
    }

    private <T extends Control> T control(String key, Class<T> type) {
        Control c = controls.get(key);
        if (!type.isInstance(c)) {
            throw new KDBizException(String.format("表单%s中没有控件%s(%s)", formId, key, type.getSimpleName()));
        }
        return type.cast(c);
    }
}
