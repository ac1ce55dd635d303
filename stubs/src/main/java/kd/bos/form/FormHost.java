/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the in-process form host. It opens a form from the "form"
 * section of metadata/<formId>.json (read by EntityMetadataCache.loadJson):
 *   "form":{"plugins":["<class>"], "listPlugins":["<class>"],
 *           "controls":["<key>", {"key":"markdownap","type":"Markdown"}],
 *           "operations":["save", {"key":"newentry_a","name":"增行","type":"newentry","entry":"subentry"}]}
 * A control type is Markdown, Toolbar, EntryGrid, CardEntry, FilterGrid, FilterContainer, Container, BillList or
 * Control (the default); fields and entries of the entity get their edit controls / grids by themselves. An
 * operation type is save, delete, refresh, close, newentry, deleteentry or donothing (default: the key itself when
 * it is one of these, else donothing). Opening builds the data model, creates the plug-ins (then those added to
 * the show parameter), and raises registerListener, afterCreateNewData (or afterLoadData when a pk is given),
 * beforeBindData and afterBindData; values set while creating new data raise no propertyChanged (the model is
 * between beginInit and endInit). A ListShowParameter opens the list of its billFormId with the "listPlugins"
 * and a BillList "billlistap", raising setFilter before the binding events; the pks it then queries are the
 * list's rows (FormView.getListRows), queried again by a "refresh" operation; any other list operation acts on
 * the selected rows (FormView.selectListRows), which are its success pks.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.filter.FilterContainer;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class FormHost {

    private static final List<String> OP_TYPES = Arrays.asList("save", "delete", "refresh", "close", "newentry", "deleteentry");

    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = Map.of("Markdown", Markdown.class,
            "Toolbar", Toolbar.class, "EntryGrid", EntryGrid.class, "CardEntry", CardEntry.class, "FilterGrid",
            FilterGrid.class, "FilterContainer", FilterContainer.class, "Container", Container.class, "BillList",
            BillList.class, "Control", Control.class);

    private FormHost() {
    }

    /** 打开表单（新建数据）。 */
    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p, null);
    }

    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** 打开表单；parent 为打开它的表单（关闭时回调其 CloseCallBack）。 */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        JSONObject form = EntityMetadataCache.loadJson(formId).getJSONObject("form");
        form = form == null ? new JSONObject() : form;
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Map<String, Control> controls = controls(type, form.getJSONArray("controls"));
        if (list) {
            controls.put("billlistap", newControl(BillList.class, "billlistap"));
        }
        FormView view = new FormView(formId, parameter, parent, controls, operations(form.getJSONArray("operations")));
        view.setModel(new AbstractFormDataModel(type, e -> view.fire(p -> p.propertyChanged(e))) {
        });
        JSONArray plugins = form.getJSONArray(list ? "listPlugins" : "plugins");
        for (Object cls : plugins == null ? new JSONArray() : plugins) {
            parameter.getFormConfig().getPlugins().add(new Plugin(cls.toString(), true));
        }
        for (String cls : parameter.getCustPlugins()) {
            parameter.getFormConfig().getPlugins().add(new Plugin(cls, true));
        }
        for (Plugin plugin : parameter.getFormConfig().getPlugins()) {
            view.addPlugin(newPlugin(plugin.getClassName()));
        }
        EventObject e = new EventObject(view);
        view.fire(p -> p.registerListener(e));
        Object pk = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            load(view, pk);
        } else {
            AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
            model.beginInit();
            model.createNewData();
            view.fire(p -> p.afterCreateNewData(e));
            model.endInit();
        }
        if (list) {
            queryList(view);
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        return view;
    }

    /** 列表查询：setFilter 事件给插件加过滤与排序，查出的单据主键即列表上的行。 */
    private static void queryList(FormView view) {
        ListShowParameter lp = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        if (lp.getLinkQueryPkIdCollection() != null) {
            filters.add(new QFilter("id", "in", lp.getLinkQueryPkIdCollection().getPkIds()));
        }
        SetFilterEvent filter = new SetFilterEvent(view, filters, null);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(filter);
            }
        });
        view.setListRows(QueryServiceHelper.queryPrimaryKeys(view.getFormId(), filters.toArray(new QFilter[0]),
                filter.getOrderBy(), -1));
    }

    private static void load(FormView view, Object pk) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, view.getFormId());
        if (data == null) {
            throw new KDBizException(String.format("%s中不存在主键为%s的数据", view.getFormId(), pk));
        }
        ((AbstractFormDataModel) view.getModel()).bind(data);
        EventObject e = new EventObject(view);
        view.fire(p -> p.afterLoadData(e));
    }

    /** 执行表单操作本身（插件的 before/afterDoOperation 由 FormView.invokeOperation 触发）。 */
    static OperationResult runOperation(FormView view, String type, String entry) {
        OperationResult result = new OperationResult();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        Object pk = model.getDataEntity().getPkValue();
        switch (type) {
            case "save":
                // The save case calls SaveServiceHelper.save directly, so the validators and
                // operation plug-ins that the platform's save operation runs are not run here; the
                // pk is read after saving because a new row gets its id from the save.
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
                result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                model.setDataChanged(false);
                break;
            case "delete":
                if (pk != null) {
                    DeleteServiceHelper.delete(view.getFormId(), new QFilter[]{new QFilter("id", "=", pk)});
                    result.getSuccessPkIds().add(pk);
                }
                break;
            case "refresh":
                if (view.getFormShowParameter() instanceof ListShowParameter) {
                    queryList(view);
                } else if (pk != null) {
                    load(view, pk);
                    EventObject e = new EventObject(view);
                    view.fire(p -> p.beforeBindData(e));
                    view.fire(p -> p.afterBindData(e));
                }
                break;
            case "close":
                view.close(null);
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry":
                EntryGrid grid = view.getControl(entry);
                int[] rows = grid.getSelectRows();
                model.deleteEntryRows(entry, rows.length > 0 ? rows : new int[]{model.getEntryCurrentRowIndex(entry)});
                break;
            default:
                break;
        }
        if (view.getFormShowParameter() instanceof ListShowParameter && !"refresh".equals(type)) {
            BillList list = view.getControl("billlistap");
            result.getSuccessPkIds().addAll(Arrays.asList(list.getSelectedRows().getPrimaryKeyValues()));
        } else if (pk != null && result.getSuccessPkIds().isEmpty()) {
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }

    private static Map<String, String[]> operations(JSONArray ops) {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (Object op : ops == null ? new JSONArray() : ops) {
            JSONObject o = op instanceof JSONObject ? (JSONObject) op : new JSONObject();
            String key = op instanceof JSONObject ? o.getString("key") : op.toString();
            String type = o.getString("type");
            if (type == null) {
                type = OP_TYPES.contains(key) ? key : "donothing";
            }
            map.put(key, new String[]{type, o.getString("entry"), o.getString("name") == null ? key : o.getString("name")});
        }
        return map;
    }

    private static Map<String, Control> controls(MainEntityType type, JSONArray declared) {
        Map<String, Control> controls = new LinkedHashMap<>();
        for (Map.Entry<String, IDataEntityProperty> f : type.getAllFields().entrySet()) {
            IDataEntityProperty prop = f.getValue();
            Class<? extends Control> cls = prop instanceof BasedataProp ? BasedataEdit.class
                    : prop instanceof ComboProp ? ComboEdit.class : prop instanceof TextProp ? TextEdit.class : FieldEdit.class;
            controls.put(f.getKey(), newControl(cls, f.getKey()));
        }
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType) {
                controls.put(entity.getName(), newControl(EntryGrid.class, entity.getName()));
            }
        }
        for (Object c : declared == null ? new JSONArray() : declared) {
            if (c instanceof JSONObject) {
                String key = ((JSONObject) c).getString("key");
                Class<? extends Control> cls = CONTROL_TYPES.get(((JSONObject) c).getString("type"));
                if (cls == null) {
                    throw new KDBizException("控件类型不支持：" + c);
                }
                controls.put(key, newControl(cls, key));
            } else {
                controls.putIfAbsent(c.toString(), newControl(Control.class, c.toString()));
            }
        }
        return controls;
    }

    private static Control newControl(Class<? extends Control> cls, String key) {
        try {
            Control c = cls.getDeclaredConstructor().newInstance();
            c.setKey(key);
            return c;
        } catch (ReflectiveOperationException ex) {
            throw new KDBizException(ex.toString());
        }
    }

    private static IFormPlugin newPlugin(String className) {
        try {
            return (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new KDBizException("表单插件无法创建：" + className + " " + ex);
        }
    }
}
