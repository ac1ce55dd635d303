/*
 * Builds show parameters for opening a filtered list, a read-only bill and a field tree page. The
 * list helper only returns the parameter for the caller to show, while the other two open the form
 * on the given view. The field-tree helper also leaves the sub-entry row in the page cache, so the
 * close callback handler can read it back.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.cols.ExcludeFieldStrategy;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.SelectParams;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;

/**
 * 打开列表、单据、字段树界面
 */
public class PageShowHelper {

    /** 页面缓存：打开字段树时的子分录行 **/
    private static final String SUB_INDEX = "subindex";

    /**
     * 按条件过滤的列表（新页签）
     */
    public static ListShowParameter getBaseDataListParam(String entityNumber, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        // The filter is set as the list filter, so the list opens already restricted to it.
        parameter.getListFilterParameter().setFilter(filter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * 查看单据（新页签）
     */
    public static void showBillEdit(IFormView view, String entityNumber, Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(entityNumber);
        parameter.setPkId(pk);
        // View status opens the bill read-only.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 打开单据的字段树（单据头、分录、子分录三级），子分录行记入页面缓存subindex，选择后回调actionId
     *
     * @param strategy 字段选择策略，为空时排除excludeFields
     * @param sameTypeProps 只显示与其数据类型相同的字段，为空时显示全部
     */
    public static void showSubEColsTree3Page(AbstractFormPlugin plugin, String entityNumber,
            IColsSelectStrategy strategy, String actionId, int subEntryIndex, List<String> excludeFields,
            IDataEntityProperty... sameTypeProps) {
        // A supplied strategy takes precedence, and excludeFields is then ignored.
        IColsSelectStrategy colsStrategy = strategy == null ? new ExcludeFieldStrategy(excludeFields) : strategy;
        SelectParams params = new SelectParams();
        params.setJsonTree(new MetaHelper(colsStrategy, entityNumber).buildTreeJSON(sameTypeProps));
        // Stored as a string before the form opens, so it is in place when the callback named by
        // actionId runs.
        plugin.getPageCache().put(SUB_INDEX, String.valueOf(subEntryIndex));
        plugin.getView().showForm(FormUtils.readyColsTreePage(params, new CloseCallBack(plugin, actionId)));
    }
}
