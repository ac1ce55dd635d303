/*
 * Helpers for form plugins. They register F7 select listeners on base data fields and read
 * operation keys and control keys from events. They also build the show parameter that opens the
 * field tree picker as a modal form, passing the tree JSON and a close callback.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.mscommon.writeoff.common.consts.SelectParams;

/**
 * 表单插件通用方法
 */
public class FormUtils {

    /** 字段树选择界面 **/
    private static final String COLS_TREE_FORM = "mscommon_colstree";

    /** 字段树选择界面参数：字段树json **/
    private static final String JSON_TREE = "jsonTree";

    /**
     * 插件自身监听基础资料字段的F7选择
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin,
            String... fieldKeys) {
        // The plugin itself serves as the listener, which the generic bound allows.
        addF7Listener(plugin, plugin, fieldKeys);
    }

    /**
     * 为插件界面上的基础资料字段注册F7选择监听
     */
    public static void addF7Listener(BeforeF7SelectListener listener, AbstractFormPlugin plugin,
            String... fieldKeys) {
        for (String fieldKey : fieldKeys) {
            Control control = plugin.getView().getControl(fieldKey);
            // Field keys that are missing or not base data edits are skipped without error.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 操作标识
     */
    public static String getOpKey(BeforeDoOperationEventArgs args) {
        // Casts the event source to AbstractOperate, so a source of any other type throws
        // ClassCastException.
        return ((AbstractOperate) args.getSource()).getOperateKey();
    }

    /**
     * 触发事件的控件标识
     */
    public static String getControlEventKey(EventObject e) {
        // Casts the event source to Control, so a source of any other type throws
        // ClassCastException.
        return ((Control) e.getSource()).getKey();
    }

    /**
     * 字段树选择界面（模态），关闭时返回所选节点（id为字段标识，text为字段名称）
     */
    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(COLS_TREE_FORM);
        // Modal, so the selection comes back through the close callback.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tree JSON goes into the jsonTree custom parameter for the picker form to read.
        parameter.setCustomParam(JSON_TREE, params.getJsonTree());
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
