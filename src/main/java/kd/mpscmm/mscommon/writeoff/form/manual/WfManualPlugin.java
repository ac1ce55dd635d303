/*
 * Runs a manual write-off workbench. init reads the selected write-off type's participating bill
 * entries and stores per-grid maps (bill entity, main field and value method, assist fields,
 * filter texts, type entry ids, grid count) as JSON in the page cache. Later handlers read those
 * maps back, so init must run before any query or write-off and again after the type changes.
 * Querying builds each grid's filters, requires an org and a date field among them, and bulk-loads
 * rows; editing an amount spreads it proportionally over the row's assist fields. The manual and
 * auto operations validate the selection, recheck the bills and call the WriteOffService business
 * service, and most IWfManualExtService hooks are answered by other plugins on the form.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.isv.ISVService;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WfManualConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.FilterGridControlUtils;
import kd.mpscmm.mscommon.writeoff.common.util.WfManualUtil;
import kd.mpscmm.mscommon.writeoff.common.util.WfPluginFactory;
import kd.mpscmm.mscommon.writeoff.common.util.WfWarnException;
import kd.mpscmm.mscommon.writeoff.form.queryscheme.ISchemeSavePlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 手工核销
 */
public class WfManualPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, ICloseCallBack, IWfManualExtService, ISchemeSavePlugin {
    private static final Log log = LogFactory.getLog(WfManualPlugin.class);
    /* 核销方式 */
    private static final String[] WF_SCHEME_CONFIGKEY = new String[] {"lastwhole", "whole", "onlyequals", "single",
            "equalsfirst"};

    /**
     * Sets the write-off type from the form's open parameters before choosing a default scheme,
     * because setDefaultScheme reads writeofftype through getWfTypeByForm and throws while it is
     * still empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("writeofftype", this.getWfType());
        this.setDefaultScheme();
    }

    /**
     * Every bind rebuilds the page-cache maps through init; the two log lines only time that
     * rebuild.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        log.info("开始初始化" + new Date());
        init();
        log.info("完成初始化" + new Date());
    }

    /**
     * Hooks this plugin to the scheme and type pickers, so beforeF7Select can narrow their lists,
     * and to the main toolbar and the four per-grid condition toolbars handled in itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this, "wfscheme", "writeofftype");
        this.addItemClickListeners("toolbarap", "advcontoolbarap_a", "advcontoolbarap_b", "advcontoolbarap_c",
                "advcontoolbarap_d");
    }

    /**
     * 绑定核销方案、核销类别
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Fields absent from this form layout are skipped instead of failing registration.
        for (String fieldName : f7Name) {
            BasedataEdit f7Control = this.getView().getControl(fieldName);
            if (null != f7Control) {
                f7Control.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * 打开查询参与方单据条件
     */
    private void openConditonPage(String suffix) {
        // Opens the query-condition dialog for one grid. The entry key built here travels to the
        // dialog as entryKey and comes back in the callback, where closedCallBack uses it as the
        // key of the saved filter text.
        String curEntryKey = "entry" + suffix;
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        String billType = entryBillMap.get(curEntryKey);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscommon_query_condition");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billType", billType);
        parameter.setCustomParam("entryKey", curEntryKey);
        // The default filter comes from the first extension plugin that resolves; with none it is
        // null.
        parameter.setCustomParam("defaultFilter", this.addDefaultPageFilterConditon(this.getView(), curEntryKey));
        // The type's primary key is passed as a string; writeofftype must already be set, or this
        // line throws.
        String pkValue = String.valueOf(((DynamicObject)this.getModel().getValue("writeofftype")).getPkValue());
        parameter.setCustomParam("writeofftype", pkValue);
        // 过滤字段grid数据
        List<Map<String, Object>> maps = this.addFilterGrid(billType);
        parameter.setCustomParam("filterConditonField", maps);
        // The action id must equal the one tested in closedCallBack, otherwise the returned filter
        // is ignored.
        parameter.setCloseCallBack(
                new CloseCallBack(WfManualPlugin.this.getClass().getName(), "queryConditionCallBack"));
        this.getView().showForm(parameter);
    }

    @Override
    public String addDefaultPageFilterConditon(IFormView iFormView, String curEntryKey) {
        // Asks the other enabled plugins on this form, skipping this class so the call cannot loop
        // back here, and returns the answer of the first one that WfPluginFactory resolves to an
        // IWfManualExtService, even if that answer is null; later plugins are not consulted.
        // Returns null when none resolves.
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !WfManualPlugin.this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
                if (pagePlugin != null) {
                    return pagePlugin.addDefaultPageFilterConditon(iFormView, curEntryKey);
                }
            }
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the condition dialog's callback with a non-null result is handled; closing the
        // dialog without data leaves the saved filters and grids untouched.
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        if (object != null && "queryConditionCallBack".equals(actionId)) {
            JSONObject returnData = (JSONObject)object;
            String filterValue = returnData.getString("filtervalue");
            String entryValue = returnData.getString("entryKey");
            String billEntity = returnData.getString("billEntity");
            // 查询条件保存到缓存中
            Map<String, String> filterMap = this.getCacheValue("writeOffPageFilter");
            // getCacheValue gives a fresh empty map when nothing is cached yet, so the first saved
            // filter still works; the filter text is keyed by entry key and the bill entity by
            // entry key plus billEntity, both in one map that is written back whole.
            filterMap.put(entryValue, filterValue);
            filterMap.put(entryValue + "billEntity", billEntity);
            // Querying right after saving rebuilds the cache and refills every grid, so the new
            // filter takes effect at once.
            this.getPageCache().put("writeOffPageFilter", SerializationUtils.toJsonString(filterMap));
            // 查询数据
            this.queryPageData();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each condition button selects one grid by index 0 to 3, which getSuffix turns into that
        // grid's suffix.
        String itemKey = evt.getItemKey();
        if ("btnhistorywf".equals(itemKey)) {
            this.viewHistory();
        } else if ("btncurwf".equals(itemKey)) {
            this.viewCurrent();
        } else if ("querycondition_a".equals(itemKey)) {
            String suffix = this.getSuffix(0);
            this.openConditonPage(suffix);
        } else if ("querycondition_b".equals(itemKey)) {
            String suffix = this.getSuffix(1);
            this.openConditonPage(suffix);
        } else if ("querycondition_c".equals(itemKey)) {
            String suffix = this.getSuffix(2);
            this.openConditonPage(suffix);
        } else if ("querycondition_d".equals(itemKey)) {
            String suffix = this.getSuffix(3);
            this.openConditonPage(suffix);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // Nothing runs when the operation already failed, so a failed query, refresh or write-off
        // operation never reaches the handlers below.
        String key = event.getOperateKey();
        OperationResult result = event.getOperationResult();
        if (!result.isSuccess()) {
            return;
        }
        // query re-inits and refills the grids; btnrefresh only rebuilds the cached maps through
        // init without reloading rows; keys other than these and the two write-off keys do nothing
        // here.
        if ("query".equals(key)) {
            this.queryPageData();
        } else if (!"wfmanual".equals(key) && !"wfauto".equals(key)) {
            if ("btnrefresh".equals(key)) {
                this.init();
            }
        } else {
            IDataModel model = this.getModel();
            MainEntityType dataEntityType = model.getDataEntityType();
            // In fee-share mode none of the five scheme options may be checked; the first one
            // found checked aborts with a message naming that option's property, before any
            // write-off record is generated.
            if (this.isFeeShare()) {
                for (String configKey : WF_SCHEME_CONFIGKEY) {
                    // The cast assumes each option holds a non-null Boolean.
                    if ((Boolean)model.getValue(configKey)) {
                        IDataEntityProperty prop = dataEntityType.findProperty(configKey);
                        throw new KDBizException(FormLang.feeShareNotSupport(prop));
                    }
                }
             }
            // 生成核销记录
            this.generateWfRecord(key, result, event);
        }
    }
    
    /**
     * 核销时的过滤条件校验
     */
    private void checkFilterData() {
        // Stops a write-off before it starts when no scheme is chosen, or when the combined
        // filters of any grid lack an org or date field.
        DynamicObject wfScheme = (DynamicObject)this.getModel().getValue("wfscheme");
        if (wfScheme == null) {
            throw new KDBizException(
                    ResManager.loadKDString("核销方案不能为空。", "WfManualPlugin_13", "mpscmm-mscommon-writeoff"));
        }
        String wfCount = this.getView().getPageCache().get("wfcount");
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        // wfcount is the number of grids init filled, which can be fewer than the type's bill
        // entries because skipped entries are not counted.
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            // 参与方编辑器
            String suffix = this.getSuffix(i);
            // 获取单据统计过滤条件
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            String entityNumber = entryBillMap.get(curEntryKey);
            List<QFilter> qFilters = filterDeal(curEntryKey, entryBillMap);
            this.checkOrgAndDateFilter(entityNumber, qFilters);
        }
    }

    /**
     * 生成核销记录
     */
    private void generateWfRecord(String key, OperationResult result, AfterDoOperationEventArgs event) {
        // Hiding the current-record button first means it only reappears after a write-off that
        // succeeded.
        this.getView().setVisible(Boolean.FALSE, new String[] {"btncurwf"});
        // 校验核销时过滤条件
        try {
            // Any exception from validation, the selection checks or the service call is caught
            // below, so the operation ends as failed instead of propagating.
            this.checkFilterData();
            if ("wfmanual".equals(key)) {
                this.startWfManual(result);
            } else {
                this.startAutoManual();
            }
        } catch (Exception e) {
            log.error("核销失败：", e);
            String errorMsgByExp = this.getErrorMsgByExp(e);
            this.getView().showErrorNotification(errorMsgByExp);
            // Marking the result failed with its message suppressed keeps the platform from
            // showing a second message over the error notification, and makes the success block
            // below skip.
            result.setSuccess(false);
            result.setShowMessage(false);
            // 核销日志
            this.insertAppLogInfo(false, errorMsgByExp, event);
        }
        // The result can also be false without an error: startWfManual clears it when it opens the
        // mismatch confirmation, and the grids are then rebound later by confirmCallBack instead.
        if (result.isSuccess()) {
            this.bindEntryData();
            // Clearing currentwfseq makes viewCurrent look up this user's newest record again
            // rather than reuse the sequence it cached earlier.
            this.getPageCache().put("currentwfseq", null);
            this.getView().setVisible(Boolean.TRUE, new String[] {"btncurwf"});
            // 核销日志
            this.insertAppLogInfo(true, "", event);
        }
    }

    /**
     * 核销日志
     *
     * @param isSuccess
     * @param errorMsgByExp
     * @param event
     */
    private void insertAppLogInfo(boolean isSuccess, String errorMsgByExp, AfterDoOperationEventArgs event) {
        // Builds one application-log entry for the write-off operation. The org comes from the
        // operation's org option, falling back to the current request org; Long.valueOf throws on
        // a non-numeric value. On failure the description carries the same message shown to the
        // user.
        FormOperate source = (FormOperate)event.getSource();
        String org = source.getOption().getVariableValue("org", RequestContext.get().getOrgId() + "");
        AppLogInfo appLogInfo = new AppLogInfo();
        // The app id is taken from the metadata of the entity the operation ran on.
        appLogInfo.setBizAppID(MetadataServiceHelper.getDataEntityType(source.getEntityId()).getAppId());
        appLogInfo.setBizObjID(source.getEntityId());
        appLogInfo.setOpName(source.getOperateName().getLocaleValue());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOrgID(Long.valueOf(org));
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientName(RequestContext.get().getClient());
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setAccountId(RequestContext.get().getAccountId());
        if (isSuccess) {
            String msg = ResManager.loadKDString("成功", "WfManualPlugin_15", "mpscmm-mscommon-writeoff");
            appLogInfo.setOpDescription(source.getOperateName().getLocaleValue() + msg);
        } else {
            String msg = ResManager.loadKDString("失败：", "WfManualPlugin_16", "mpscmm-mscommon-writeoff");
            appLogInfo.setOpDescription(source.getOperateName().getLocaleValue() + msg + errorMsgByExp);
        }
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * 查询单据数据
     */
    private void queryPageData() {
        // init runs before loading because bindEntryData reads the entry maps and filter texts it
        // caches, and those must match the type now on the form.
        long start = System.currentTimeMillis();
        this.init();
        Container queryPanel = this.getControl("querypanel");
        queryPanel.setCollapse(true);
        this.bindEntryData();
        long end = System.currentTimeMillis();
        log.info("查询时间:" + (end - start) + "ms");
    }

    // --------------------------------------------------------事件
    // BEGIN--------------------------------------------------------------
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Restricts the scheme picker to schemes of the type currently on the form, which throws
        // when no type is chosen, and hands the type picker to beforeF7WfType.
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        if ("wfscheme".equals(fieldKey)) {
            QFilter wfTypef = new QFilter("writeofftype", "=", this.getWfTypeByForm());
            showParameter.getListFilterParameter().getQFilters().add(wfTypef);
        } else if ("writeofftype".equals(fieldKey)) {
            this.beforeF7WfType(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // calcWfFieldCur runs for every changed property and returns early unless the field
        // belongs to a grid with assist fields; writeOffMethodChanged then clears options that
        // conflict with a newly checked one.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        this.calcWfFieldCur(e);// 选中线改变后金额变化
        this.writeOffMethodChanged(name);
        if ("single".equals(name)) {
            // Auto write-off is disabled while single-sided write-off is checked and enabled again
            // once it is cleared.
            if ((Boolean)this.getModel().getValue("single")) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"btnautowf"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {"btnautowf"});
            }
        } else if ("writeofftype".equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // An emptied type is put back to its old value inside beginInit and endInit, so
            // restoring it does not fire this handler again and trigger the reset below.
            if (newValue == null) {
                model.beginInit();
                model.setValue("writeofftype", oldValue);
                model.endInit();
                return;
            }
            // 切换核销类别时清空核销方案并重新设置默认方案
            this.getModel().setValue("wfscheme", null);
            this.getPageCache().remove("writeOffPageFilter");
            this.setDefaultScheme();
            // The scheme field is refreshed on screen before init rebuilds the cached grid maps
            // for the new type.
            this.getView().updateView("wfscheme");
            // 切换核销类别后重新初始化页面缓存
            this.init();
        }
    }

    /**
     * Blocks an edited amount that would break its base field before the value reaches the model.
     * The edited name minus _cur names the base field in the same entity; a grid field without
     * _cur is mapped through getWFMainFieldEntryKey instead. Example: base 100 and input -20
     * multiply to a negative number, so the edit is cancelled; input 150 exceeds 100 in absolute
     * value and is cancelled too; input 60 passes.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        OperationContext op = OperationContext.get();
        Object fieldValue = e.getValue();
        String key = ((Control)e.getSource()).getKey();
        MainEntityType dataEntityType = (MainEntityType)this.getView().getModel().getDataEntity().getDataEntityType();
        Map<String, IDataEntityProperty> properties = dataEntityType.getAllFields();
        IDataEntityProperty fieldProp = properties.get(key);
        // Fields not found in the form's metadata are left alone.
        if (fieldProp == null) {
            return;
        }
        String proName = fieldProp.getName();
        String wfMainField = proName.replace("_cur", "");
        // 子单据分录下编辑单元格的情况，需要获取转化后的主方字段的key
        if (proName.equals(wfMainField) && fieldProp.getParent() instanceof EntryType) {
            wfMainField = this.getWFMainFieldEntryKey(fieldProp);
        }
        IDataEntityProperty property = fieldProp.getParent().getProperties().get(wfMainField);
        // Both checks apply only when both fields are decimals and a value was posted; the posted
        // value arrives as text and is parsed into a BigDecimal.
        if (property != null && fieldValue != null && property instanceof DecimalProp
                && fieldProp instanceof DecimalProp) {
            BigDecimal curMainWfFieldNewValue = new BigDecimal((String)fieldValue);
            BigDecimal wfMainValue = (BigDecimal)this.getModel().getValue(wfMainField, e.getRowIndex());
            // Opposite signs are found through a negative product, so a zero on either side passes
            // this check.
            boolean oppositeSign = wfMainValue.multiply(curMainWfFieldNewValue).compareTo(BigDecimal.ZERO) < 0;
            if (oppositeSign) {
                // Cancelling and refreshing the cell puts the previous value back on screen.
                e.setCancel(true);
                this.getView().updateView(proName, e.getRowIndex());
                // 主方选中行或双击编辑主方时，不进行新增提示，分录点击时，不需要弹出
                if (!"entryRowClick".equals(op.getOpMethod())) {
                    this.getView()
                            .showErrorNotification(String.format(
                                    ResManager.loadKDString("%1$s,%2$s需保持符号一致。", "WfManualPlugin_6",
                                            "mpscmm-mscommon-writeoff"),
                                    fieldProp.getDisplayName().getLocaleValue(),
                                    property.getDisplayName().getLocaleValue()));
                    // On a row click this return is not reached, so the size check below still
                    // runs.
                    return;
                }
            }

            // Absolute values are compared so negative amounts follow the same limit as positive
            // ones.
            if (curMainWfFieldNewValue.abs().compareTo(wfMainValue.abs()) > 0) {
                e.setCancel(true);
                this.getView().updateView(proName, e.getRowIndex());
                // 主方选中行时，不进行新增提示，分录点击时，不需要弹出
                if (!"entryRowClick".equals(op.getOpMethod())) {
                    this.getView()
                            .showErrorNotification(String.format(
                                    ResManager.loadKDString("%1$s不能超过%2$s。", "WfManualPlugin_1",
                                            "mpscmm-mscommon-writeoff"),
                                    fieldProp.getDisplayName().getLocaleValue(),
                                    property.getDisplayName().getLocaleValue()));
                }
            }
        }
    }

    private String getWFMainFieldEntryKey(IDataEntityProperty fieldProp) {
        String entryKey = fieldProp.getParent().getName();
        String mainField = this.getCacheValue("entrywfmainfieldmap").get(entryKey);
        String lastKey = DynamicObjectUtil.getLastKey(mainField.replaceAll("@@A", ""));
        return lastKey + entryKey.replaceAll("entry", "");
    }

    // --------------------------------------------------------实现接口
    // BEGIN--------------------------------------------------------------

    @Override
    public List<Map<String, Object>> addFilterGrid(String entityNumber) {
        // Unlike addDefaultPageFilterConditon, this collects from every resolving plugin and
        // concatenates their filter-grid rows in plugin order; null or empty results are skipped,
        // and with no plugins the list is empty.
        List<Map<String, Object>> list = new ArrayList<>(16);
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !WfManualPlugin.this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
                if (pagePlugin != null) {
                    List<Map<String, Object>> results = pagePlugin.addFilterGrid(entityNumber);
                    if (!CollectionUtils.isEmpty(results)) {
                        list.addAll(results);
                    }
                }
            }
        }
        return list;
    }

    @Override
    public String wfManualConfirmMessage() {
        // The default text has a %s that startWfManual fills with the main field's display name;
        // each resolving plugin replaces the message in turn, so the last one wins.
        String message =
                ResManager.loadKDString("存在主方辅方%s不一致的数据，请重新选择。", "WfManualPlugin_4", "mpscmm-mscommon-writeoff");
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !WfManualPlugin.this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
                if (pagePlugin != null) {
                    message = pagePlugin.wfManualConfirmMessage();
                }
            }
        }
        return message;
    }

    @Override
    public String wfQueryCheckMessage(String name, String number) {
        // Builds the default org-and-date error for the bill's display name; as in
        // wfManualConfirmMessage the last resolving plugin overrides it, and plugins also receive
        // the entity number.
        String message =
                String.format(ResManager.loadKDString("单据(%s)需要增加组织和日期过滤条件。", "WfManualPlugin_9", "mpscmm-mscommon-writeoff"),
                        name);
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !WfManualPlugin.this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
                if (pagePlugin != null) {
                    message = pagePlugin.wfQueryCheckMessage(name, number);
                }
            }
        }
        return message;
    }

    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters,
            Map<String, Object> pageDataMap) {
        // Every resolving plugin may add to billFilters in place; pageDataMap gives them the model
        // and the view under the keys model and view.
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !WfManualPlugin.this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
                if (pagePlugin != null) {
                    pagePlugin.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
                }
            }
        }
    }

    @Override
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
        // Both overloads are called on each plugin, the second also receiving the view, before
        // bindEntryData creates the rows in the grid.
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !WfManualPlugin.this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
                if (pagePlugin != null) {
                    pagePlugin.dealFieldsValueByBiz(tableValueSetter, curEntryKey);
                    pagePlugin.dealFieldsValueByBiz(tableValueSetter, curEntryKey, this.getView());
                }
            }
        }
    }

    // --------------------------------------------------------私有方法
    // BEGIN--------------------------------------------------------------
    private void beforeF7WfType(BeforeF7SelectEvent e) {
        // Limits the type picker: a wftypenumber parameter allows only that type; otherwise only
        // the types listed in the group named by wfGroupNum are allowed, and an empty or unknown
        // group gives an in filter over an empty set.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter wfTypeQ = null;
        String wfType = (String)this.getView().getFormShowParameter().getCustomParam("wftypenumber");
        if (wfType == null) {
            String wfGroupNum = (String)this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
            DynamicObjectCollection wfTypes = QueryServiceHelper.query("msmod_recordtypegroup", "entryentity.wftype",
                    new QFilter[] {new QFilter("number", "=", wfGroupNum)}, "entryentity.seq");
            Set<Long> wfTypeIdSet = new HashSet<>(16);
            for (DynamicObject type : wfTypes) {
                wfTypeIdSet.add(type.getLong("entryentity.wftype"));
            }
            wfTypeQ = new QFilter("id", "in", wfTypeIdSet);
        } else {
            wfTypeQ = new QFilter("number", "=", wfType);
        }
        showParameter.getListFilterParameter().getQFilters().add(wfTypeQ);
    }

    /**
     * Reads a cached JSON object as a string map. A missing or empty entry yields a new mutable
     * empty map, so callers may fill it, but changes stay local until written back with
     * getPageCache().put.
     */
    private Map<String, String> getCacheValue(String cacheKey) {
        String cacheValueStr = this.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheValueStr)) {
            return new HashMap<>(1);
        }
        return SerializationUtils.fromJsonString(cacheValueStr, Map.class);
    }

    /**
     * 单据页面缓存数据
     * 
     * @param cacheKey
     * @param curEntryKey
     * @return
     */
    private String getPageFilterCacheValue(String cacheKey, String curEntryKey) {
        // Returns the user's saved filter text for one grid. Any cache key other than
        // writeOffPageFilter gives null. When nothing is saved for the page or for this grid, the
        // default from the extension plugins is used, which may itself be null.
        if (!"writeOffPageFilter".equals(cacheKey)) {
            return null;
        }
        String cacheValueStr = this.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheValueStr)) {
            return this.addDefaultPageFilterConditon(this.getView(), curEntryKey);
        }
        Map<String, String> cacheValueMap = SerializationUtils.fromJsonString(cacheValueStr, Map.class);
        String filterText = cacheValueMap.get(curEntryKey);
        if (StringUtils.isEmpty(filterText)) {
            return this.addDefaultPageFilterConditon(this.getView(), curEntryKey);
        }
        return filterText;
    }

    private Map<String, String> getCacheMainFieldValue(String cacheKey) {
        String cacheValueStr = this.getPageCache().get(cacheKey);
        Map<String, String> cacheValueMap = SerializationUtils.fromJsonString(cacheValueStr, Map.class);
        Map<String, String> mainFields = new HashMap<>(16);
        for (Entry<String, String> entry : cacheValueMap.entrySet()) {
            String value = entry.getValue();
            String[] split = value.split("@@");
            // 主方取值方式，B:表达式,C:自定义
            if ("B".equals(split[1])) {
                mainFields.put(entry.getKey(), "curwfdata");
            } else if ("C".equals(split[1])) {
                mainFields.put(entry.getKey(), "curwfdata");
            } else if ("A".equals(split[1])) {
                mainFields.put(entry.getKey(), split[0]);
            }
        }
        return mainFields;
    }

    /**
     * Unlike getCacheValue there is no empty fallback, so the key must have been written by init.
     */
    private Map<String, List<String>> getCacheValueList(String cacheKey) {
        String cacheValueStr = this.getPageCache().get(cacheKey);
        return SerializationUtils.fromJsonString(cacheValueStr, Map.class);
    }

    private void init() {
        Long wfTypeId = this.getWfTypeByForm();
        DynamicObject wfTypeDyc =
                BusinessDataServiceHelper.loadSingle(wfTypeId, "msmod_writeofftype");
        DynamicObjectCollection writeOffBillEntities = wfTypeDyc.getDynamicObjectCollection("writeoffbillentry");
        Map<String, String> entryBillMap = new HashMap<>(16);
        // 单据分录 = 主方字段
        Map<String, String> entryWfMainFieldMap = new HashMap<>(16);
        // 单据分录 = 辅助字段
        Map<String, List<String>> entryWfFieldMap = new HashMap<>(16);
        // 单据分录 = 原单据核销辅助字段
        Map<String, List<String>> entryWfFieldPreMap = new HashMap<>(16);
        // 单据分录 = 单据过滤
        Map<String, String> entryFilterStrMap = new HashMap<>(16);
        // 单据分录 = 参与方过滤
        Map<String, String> entryCFilterStrMap = new HashMap<>(16);
        // 参与方单据分录 = 参与方单据分录id
        Map<String, String> entryTypeEntryIdMap = new HashMap<>(16);
        // Sorting by seq fixes which bill entry becomes the first grid, the one startWfManual
        // treats as the main side.
        Collections.sort(writeOffBillEntities, Comparator.comparingInt(billEntry -> billEntry.getInt("seq")));
        int i = 0;
        for (DynamicObject writeOffBillEntry : writeOffBillEntities) {
            String suffix = this.getSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            // i is not increased here, so the next included entry reuses the same suffix.
            if (writeOffBillEntry.getBoolean("isautogenerate") || !writeOffBillEntry.getBoolean("isinvolved")) {
                continue;
            }
            String entityNum = writeOffBillEntry.getDynamicObject("writeoffbilltype").getString("number");
            entryBillMap.put(curEntryKey, entityNum);
            DynamicObjectCollection subEntries = writeOffBillEntry.getDynamicObjectCollection("wffieldsubentry");
            // With fee share and no field rows, the main field comes from the scheme's share rule
            // and no assist fields are recorded; getShareRuleFieldKey throws when no scheme is
            // chosen.
            if (this.isFeeShare() && subEntries.isEmpty()) {
                String wfFieldKey = this.getShareRuleFieldKey();
                // Every main-field entry is stored as field, formula or plugin text, then @@, then
                // the value-method letter, the format that getCacheMainFieldValue and
                // checkBillIsUpdate split apart.
                entryWfMainFieldMap.put(curEntryKey, wfFieldKey + "@@" + "A");
            } else {
                for (DynamicObject writeOffColumnEntry : subEntries) {
                    String wfFieldKey = writeOffColumnEntry.getString("writeofffieldkey");
                    String valueMethod = writeOffColumnEntry.getString("valuemethod");
                    String formula = writeOffColumnEntry.getString("calformuladesc_tag");
                    String plugin = writeOffColumnEntry.getString("wffieldplugin");
                    // 核销主字段
                    if (writeOffColumnEntry.getBoolean("writeoffcalcfield")) {
                        if ("B".equals(valueMethod)) {
                            entryWfMainFieldMap.put(curEntryKey, formula + "@@" + "B");
                            // For formula and plugin methods the assist list records curwfdata
                            // instead of the bill field key.
                            wfFieldKey = "curwfdata";
                        } else if ("C".equals(valueMethod)) {
                            entryWfMainFieldMap.put(curEntryKey, plugin + "@@" + "C");
                            wfFieldKey = "curwfdata";
                        } else {
                            entryWfMainFieldMap.put(curEntryKey, wfFieldKey + "@@" + "A");
                        }
                    }
                    // Every field row, main or not, is added to the grid's assist field list in
                    // row order.
                    entryWfFieldMap.putIfAbsent(curEntryKey, new ArrayList<>(16));
                    entryWfFieldMap.get(curEntryKey).add(wfFieldKey);
                }
            }
            // 分录下辅助字段绑定属性
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(curEntryKey);
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            // 获取参与方核销辅助字段映射
            entryWfFieldPreMap.putIfAbsent(curEntryKey, new ArrayList<>(16));
            for (IDataEntityProperty item : properties) {
                String keyName = item.getName();
                // Keeps a grid property when the text from the first occurrence of the suffix
                // onward starts with the suffix and ends with _cur, and the same name without _cur
                // is also a grid property; calcWfFieldCur later spreads amounts over exactly these
                // fields.
                int prefixIndex = keyName.indexOf(suffix);
                if (prefixIndex == -1) {
                    continue;
                }
                // 参与方核销辅助字段处理
                boolean containsWfField = properties.containsKey(item.getName().replace("_cur", ""));
                keyName = keyName.substring(prefixIndex);
                // 根据核销辅助字段，找核销字段映射
                if (containsWfField && keyName.startsWith(suffix) && keyName.endsWith("_cur")) {
                    entryWfFieldPreMap.get(curEntryKey).add(item.getName());
                }
            }
            // 单据条件
            String billFilterStr = writeOffBillEntry.getString("filterconditiondesc_tag");
            // Only the raw filter texts are cached; FilterGridControlUtils turns them into
            // QFilters each time they are needed.
            entryFilterStrMap.put(curEntryKey, billFilterStr);
            // 参与方条件
            String cbillFilterStr = writeOffBillEntry.getString("cfilterconditiondesc_tag");
            entryCFilterStrMap.put(curEntryKey, cbillFilterStr);
            // 单据类型对应的单据分录
            entryTypeEntryIdMap.put(curEntryKey, String.valueOf(writeOffBillEntry.getPkValue()));
            i++;
        }
        // All maps are written only after the loop, so a failure partway through leaves the
        // previous cache in place.
        this.getPageCache().put("writeOffTypeId", String.valueOf(wfTypeId));
        this.getPageCache().put("entrybillmap", SerializationUtils.toJsonString(entryBillMap));
        // Every later per-grid loop runs from 0 up to, but not including, this count.
        this.getPageCache().put("wfcount", String.valueOf(i));
        this.getPageCache().put("entrywfmainfieldmap", SerializationUtils.toJsonString(entryWfMainFieldMap));
        this.getPageCache().put("entrywffieldmap", SerializationUtils.toJsonString(entryWfFieldMap));
        this.getPageCache().put("entrywffieldpremap", SerializationUtils.toJsonString(entryWfFieldPreMap));
        this.getPageCache().put("entryfilterstrmap", SerializationUtils.toJsonString(entryFilterStrMap));
        this.getPageCache().put("entrycfilterstrmap", SerializationUtils.toJsonString(entryCFilterStrMap));
        // The record entity's number is cached for viewCurrent and viewHistory.
        this.getPageCache().put("recordentity", wfTypeDyc.getDynamicObject("writeoffrecordbill").getString("number"));
        this.getPageCache().put("writeOffTypeEntryIdsMap", SerializationUtils.toJsonString(entryTypeEntryIdMap));
    }

    /**
     * Picks the share-rule field used as the main field. Among all standard rows whose share
     * weight is the string 0, the key with the most dot-separated segments wins, ties keeping the
     * first found. Example: keys amount and billentry.amount give billentry.amount, two segments
     * beating one. Returns null when no row qualifies.
     */
    private String getShareRuleFieldKey() {
        DynamicObject wfScheme = (DynamicObject)this.getModel().getValue("wfscheme");
        if (wfScheme == null) {
            throw new KDBizException(
                    ResManager.loadKDString("核销方案不能为空。", "WfManualPlugin_13", "mpscmm-mscommon-writeoff"));
        }
        DynamicObject wfSchemeSRObj = QueryServiceHelper.queryOne("msmod_scheme", "sharerule",
                new QFilter("id", "=", wfScheme.getPkValue()).toArray());
        // The scheme's share rule id is read by query and the rule itself loaded from cache; a
        // missing rule stops with a configuration message.
        long shareRuleId = wfSchemeSRObj.getLong("sharerule");
        DynamicObject shareRule =
                BusinessDataServiceHelper.loadSingleFromCache(shareRuleId, "msmod_sharerule");
        if (shareRule == null) {
            throw new KDBizException(FormLang.schemeNotConfigShareRule());
        }
        String fieldKey = null;
        int level = 0;
        for (DynamicObject shareRuleEntry : shareRule.getDynamicObjectCollection("entryentity")) {
            DynamicObjectCollection standardEntries = shareRuleEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject standardEntry : standardEntries) {
                if ("0".equals(standardEntry.getString("shareweight"))) {
                    String shareFieldKey = standardEntry.getString("sharebillfieldkey");
                    int length = shareFieldKey.split("\\.").length;
                    if (length > level || fieldKey == null) {
                        fieldKey = shareFieldKey;
                        level = length;
                    }
                }
            }
        }
        return fieldKey;
    }

    /**
     * Resolves the type id for a new form: the wftypenumber parameter if present, else the first
     * type of the wfGroupNum group by entry seq, warning when the group has no types. The id is
     * the first primary key of a type with that number; get(0) throws when none exists.
     */
    private Long getWfType() {
        String wfType = (String)this.getView().getFormShowParameter().getCustomParam("wftypenumber");
        if (wfType == null) {
            String wfGroupNum = (String)this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
            DynamicObjectCollection wfTypes = QueryServiceHelper.query("msmod_recordtypegroup",
                    "entryentity.wftype.number", new QFilter[] {new QFilter("number", "=", wfGroupNum)}, "entryentity.seq");
            if (wfTypes.isEmpty()) {
                throw new WfWarnException(
                        ResManager.loadKDString(
                                "表单配置的核销类别分组可能已被删除，请重新配置入口参数。", "WfManualPlugin_17", "mpscmm-mscommon-writeoff"));
            }
            wfType = wfTypes.get(0).getString("entryentity.wftype.number");
        }
        List<Object> wfTypeIds = QueryServiceHelper.queryPrimaryKeys("msmod_writeofftype",
                new QFilter[] {new QFilter("number", "=", wfType)}, null, 1);
        return (Long)wfTypeIds.get(0);
    }

    /**
     * Reads the type from the form rather than the open parameters, so it follows the user's later
     * changes; an empty type stops the caller with a message.
     */
    private Long getWfTypeByForm() {
        DynamicObject wfType = (DynamicObject)this.getModel().getValue("writeofftype");
        if (wfType == null) {
            throw new KDBizException(
                    ResManager.loadKDString("核销类别不能为空。", "WfManualPlugin_8", "mpscmm-mscommon-writeoff"));
        }
        return wfType.getLong("id");
    }

    /**
     * Builds a grid suffix: an underscore plus the character that lies index positions after
     * WfManualConst.MIN_SUFFIX, so consecutive indexes give consecutive characters and every
     * suffix is two characters long.
     */
    private String getSuffix(int index) {
        return "_" + (char)(WfManualConst.MIN_SUFFIX.charValue() + index);
    }

    /**
     * 获取所有过滤条件
     *
     * @param billType
     * @param suffix
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<QFilter> buildQfilter(String billType, String suffix) {
        // Rebuilds the same filter list as filterDeal for a grid given by its suffix: type filter,
        // participant filter, the saved or default page filter, then whatever extension plugins
        // add. checkSelectDataQfilter uses it so a selection is checked against the filters in
        // force now.
        String curEntryKey = "entry" + suffix;
        curEntryKey = this.getEntryKey(curEntryKey);
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        String filterText = this.getPageFilterCacheValue("writeOffPageFilter", curEntryKey);
        String entityNumber = entryBillMap.get(curEntryKey);
        List<QFilter> billFilters = new ArrayList<>(16);
        // 单据条件
        Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
        String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
        // Null entries in this list are tolerated by checkOrgAndDateFilter, which skips them.
        QFilter wfCfgs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgFilter);
        billFilters.add(wfCfgs);
        // 参与方过滤
        Map<String, String> entryCFilterStrMap = this.getCacheValue("entrycfilterstrmap");
        String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
        QFilter wfCfgCs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgCFilter);
        billFilters.add(wfCfgCs);
        // 工作台过滤条件并集
        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        billFilters.add(curBillFilter);
        Map<String, Object> pageDataMap = new HashMap<>(16);
        pageDataMap.put("model", this.getModel());
        pageDataMap.put("view", this.getView());
        this.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
        return billFilters;
    }

    /**
     * Reloads every grid from its bill. For each grid in cache order it clears the rows, rebuilds
     * and checks the filters, works out which bill fields and assist fields map to grid columns,
     * reads up to the configured maximum with WfManualDataReader and fills the grid in one batch.
     * When a filter check throws, the failing grid is already cleared, earlier grids hold their
     * new rows and later grids keep their old ones.
     */
    private void bindEntryData() {
        // 最大显示数据量
        int maxShowSize = this.getMaxShowSize();
        // Loading stops with a message when no scheme is chosen.
        DynamicObject wfScheme = (DynamicObject)this.getModel().getValue("wfscheme");
        if (wfScheme == null) {
            throw new KDBizException(
                    ResManager.loadKDString("核销方案不能为空。", "WfManualPlugin_13", "mpscmm-mscommon-writeoff"));
        }
        String wfCount = this.getView().getPageCache().get("wfcount");
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.getSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            // 删除原有分录数据
            this.getModel().deleteEntryData(curEntryKey);
            String entityNumber = entryBillMap.get(curEntryKey);
            // 单据条件
            Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
            String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
            // 参与方过滤
            Map<String, String> entryCFilterStrMap = this.getCacheValue("entrycfilterstrmap");
            String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
            // 工作台过滤条件并集
            List<QFilter> billFilters = this.filterDeal(curEntryKey, entryBillMap);
            // Throws when the combined filters of this grid name no org field or no date field.
            this.checkOrgAndDateFilter(entityNumber, billFilters);
            Map<String, String> billFormFieldMap = new HashMap<>(16);
            // getBillFields fills billFormFieldMap with bill field name to grid column name, which
            // getWfFieldAssistFieldMap then uses.
            List<String> formFields = this.getBillFields(suffix, curEntryKey, entityNumber, billFormFieldMap);
            // 子单据核销辅助字段
            Map<String, List<String>> entryWfMap = this.getCacheValueList("entrywffieldmap");
            List<String> wfFields = entryWfMap.get(curEntryKey);
            // A grid with no field rows in the type, as in fee share, gets an empty assist list.
            if (wfFields == null) {
                wfFields = new ArrayList<>(16);
            }
            // 子单据核销主字段
            Map<String, String> entryWfMainFieldMap = this.getCacheValue("entrywfmainfieldmap");
            String wfMainField = entryWfMainFieldMap.get(curEntryKey);
            // 子单据核销辅助字段在单据中映射
            Map<String, String> wfFieldAssistField = this.getWfFieldAssistFieldMap(curEntryKey, billFormFieldMap, wfFields);
            String writeOffTypeEntryId = this.getCacheValue("writeOffTypeEntryIdsMap").get(curEntryKey);
            WfManualDataReader wfManualDataReader = new WfManualDataReader(entityNumber, wfMainField, wfCfgFilter,
                    wfCfgCFilter, curEntryKey, writeOffTypeEntryId);
            wfManualDataReader.setBillFilters(billFilters);
            // 自定义主方字段(手工只需加入核销主方的辅助字段即可)
            String customField =
                    new WfManualPluginExtHandler(this.getView()).manualWriteOffField(this.getWfTypeByForm(), suffix);
            // When an extension supplies a custom field for this grid, it becomes the assist
            // column of the main field, keyed by the last key of the main field with @@A removed.
            if (StringUtils.isNotEmpty(customField)) {
                String mainFieldKey = DynamicObjectUtil.getLastKey(wfMainField.replaceAll("@@A", ""));
                wfFieldAssistField.put(mainFieldKey, customField);
            }
            // 获取要获取的辅助信息
            TableValueSetter tableValueSetter = wfManualDataReader.createTableValueSetter(formFields, billFormFieldMap,
                    wfFieldAssistField, maxShowSize);
            // beginInit keeps the batch row creation from firing propertyChanged for each loaded
            // value, so calcWfFieldCur and the edit checks do not run on load.
            this.getModel().beginInit();
            int rowCount = tableValueSetter.getCount();
            // Reaching the maximum only shows a tip; the rows read are still loaded.
            if (rowCount >= maxShowSize) {
                this.getView().showTipNotification(EngineLang.overQueryBillSize(entityNumber, maxShowSize));
            }
            // Extension plugins only get to adjust values when there are rows.
            if (rowCount != 0) {
                // 业务处理自行加载数据
                this.dealFieldsValueByBiz(tableValueSetter, curEntryKey);
                ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(curEntryKey,
                        tableValueSetter);
            }
            this.getModel().endInit();
            this.getView().updateView(curEntryKey);
        }
    }
    
    /**
     * 获取最大参与单据数据
     * @return
     */
    private int getMaxShowSize() {
        // The limit is a write-off parameter, read each time a load starts.
        return WriteOffParamManager.create().getMaxQuerySize();
    }

    /**
     * 过滤条件处理
     *
     * @param curEntryKey
     * @param entryBillMap
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<QFilter> filterDeal(String curEntryKey, Map<String, String> entryBillMap) {
        // Builds one grid's filter list in a fixed order: the type's bill filter, its participant
        // filter, the saved or default page filter, then extension additions. Null entries are
        // skipped by checkOrgAndDateFilter.
        String filterText = this.getPageFilterCacheValue("writeOffPageFilter", curEntryKey);
        String entityNumber = entryBillMap.get(curEntryKey);
        // 单据过滤
        List<QFilter> billFilters = new ArrayList<>(16);
        // 核销类别对应的单据上的过滤
        Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
        String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
        QFilter wfCfgs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgFilter);
        billFilters.add(wfCfgs);
        // 参与方的过滤条件
        Map<String, String> entryCFilterStrMap = this.getCacheValue("entrycfilterstrmap");
        String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
        QFilter wfCfgCs = FilterGridControlUtils.crFilterTextToQfilter(entityNumber, wfCfgCFilter);
        billFilters.add(wfCfgCs);
        // 工作台过滤条件并集
        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        billFilters.add(curBillFilter);
        Map<String, Object> pageDataMap = new HashMap<>(16);
        pageDataMap.put("model", this.getModel());
        pageDataMap.put("view", this.getView());
        this.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
        return billFilters;
    }

    /**
     * 校验过滤条件是否包括组织和日期
     *
     * @param entityNumber
     */
    private void checkOrgAndDateFilter(String entityNumber, List<QFilter> billFilters) {
        // Requires that, across all filters together, some referenced field is an org field and
        // some is a date-time field; they need not sit in the same filter. Names are cut to at
        // most two parts: entry.field when the first part is an entry of the bill, otherwise just
        // the first part. Example: org.number resolves to org and counts as org; billentry.bizdate
        // stays whole when billentry is an entry. Unknown fields count for neither.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, IDataEntityProperty> fieldMap = this.getEntityPropertyMap(entityNumber, allEntities);
        Set<String> entryNames = allEntities.keySet();
        boolean isOrg = false;
        boolean isDate = false;
        for (QFilter qFilter : billFilters) {
            if (qFilter == null) {
                continue;
            }
            Set<String> vars = new HashSet<>(16);
            this.buildQfilterAllFields(qFilter, vars);
            for (String field : vars) {
                // 子单据查询条件为field.key 格式
                String[] splitFields = field.split("\\.");
                String splitField = splitFields[0];
                String fieldName;
                if (splitFields.length > 1 && entryNames.contains(splitField)) {
                    fieldName = splitField + "." + splitFields[1];
                } else {
                    fieldName = splitField;
                }
                IDataEntityProperty property = fieldMap.get(fieldName);
                if (property instanceof OrgProp) {
                    isOrg = true;
                }
                if (property instanceof DateTimeProp) {
                    isDate = true;
                }
            }
        }
        if (isOrg && isDate) {
            return;
        }
        // The message comes from wfQueryCheckMessage, so extension plugins can replace it.
        String name = dataEntityType.getDisplayName().getLocaleValue();
        String message = this.wfQueryCheckMessage(name, dataEntityType.getName());
        throw new KDBizException(message);
    }

    /** 获取过滤条件所有字段 */
    private void buildQfilterAllFields(QFilter qFilter, Set<String> fields) {
        // Collects field names from a filter and, recursively, from every nested filter, so all
        // joined conditions are seen.
        if (qFilter == null) {
            return;
        }
        String[] properties = qFilter.getProperties();
        fields.addAll(Arrays.asList(properties));
        List<QFilterNest> nests = qFilter.getNests(false);
        if (CollectionUtils.isEmpty(nests)) {
            return;
        }
        for (QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            this.buildQfilterAllFields(filter, fields);
        }
    }

    /** 获取所有单据属性 */
    private Map<String, IDataEntityProperty> getEntityPropertyMap(String entityNumber,
            Map<String, EntityType> allEntities) {
        // Indexes every field of the bill for checkOrgAndDateFilter: fields of the entity keyed by
        // entityNumber go in under their bare name, fields of every other entity under entity key,
        // dot, field key.
        Map<String, IDataEntityProperty> fieldMap = new HashMap<>(16);
        for (Entry<String, EntityType> entry : allEntities.entrySet()) {
            String entryKey = entry.getKey();
            EntityType value = entry.getValue();
            Map<String, IDataEntityProperty> fields = value.getFields();
            for (Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String fieldKey = fieldEntry.getKey();
                IDataEntityProperty property = fieldEntry.getValue();
                if (entityNumber.equals(entryKey)) {
                    fieldMap.put(fieldKey, property);
                } else {
                    // 分录字段，方法字段key需要带上单据分录标识，eg:entity_A.bizdate
                    String keyResult = entryKey + "." + fieldKey;
                    fieldMap.put(keyResult, property);
                }
            }
        }
        return fieldMap;
    }

    /**
     * 获取单据中的所有字段
     *
     * @param suffix
     * @param curEntryKey
     * @param entityNumber
     * @param billFormFieldMap
     * @return
     */
    private List<String> getBillFields(String suffix, String curEntryKey, String entityNumber,
            Map<String, String> billFormFieldMap) {
        // Lists the bill fields shown in one grid and fills billFormFieldMap with bill field to
        // grid column. Columns ending with the suffix lose it, those ending with _x lose suffix
        // plus _x, and a leading ISV prefix is removed when the bill has the unprefixed property.
        // The list is deduplicated and then cut to names that are fields of the bill, while the
        // map keeps every name it saw.
        List<String> formFields = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(curEntryKey);
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        // 单据字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty item : properties) {
            String keyName = item.getName();
            if (!keyName.endsWith(suffix) && !keyName.endsWith("_x")) {
                continue;
            }
            // 分录字段也需要为分录.字段，eg:entity_A.bname_A
            if (keyName.endsWith("_x")) {
                keyName = keyName.substring(0, keyName.lastIndexOf(suffix + "_x"));
            } else {
                keyName = keyName.substring(0, keyName.lastIndexOf(suffix));
            }
            // ISVService supplies the developer id used as a key prefix; the prefix is stripped
            // only if the plain name exists on the bill, otherwise the prefixed name is kept.
            String isvKey = ISVService.getISVInfo().getId() + "_";
            if (keyName.startsWith(isvKey)) {
                String newKeyName = keyName.substring(isvKey.length());
                if (dataEntityType.getProperties().containsKey(newKeyName)) {
                    keyName = newKeyName;
                }
            }
            if (!formFields.contains(keyName)) {
                formFields.add(keyName);
            }
            // If two columns reduce to the same bill field, the later column overwrites the
            // earlier one in the map.
            billFormFieldMap.put(keyName, item.getName());
        }
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
        formFields.retainAll(billAllFields.keySet());
        return formFields;
    }

    /**
     * 子单据核销辅助字段在单据中映射
     *
     * @param curEntryKey
     * @param billFormFieldMap
     * @param wfFields
     * @return
     */
    private Map<String, String> getWfFieldAssistFieldMap(String curEntryKey, Map<String, String> billFormFieldMap,
            List<String> wfFields) {
        // Pairs each assist field of a grid with its _cur column. Only the last dot segment of the
        // field is used; formField is its grid column, and the _cur name is made by inserting _cur
        // before the last two characters, the two-character suffix from getSuffix. Example: column
        // amount plus suffix s gives amount_cur plus s. A pair is kept only when both the _cur
        // column and formField exist in the grid.
        Map<String, String> wfFieldAssistField = new HashMap<>(16);
        for (String wfField : wfFields) {
            // 核销辅助字段fieldkey映射单据的子单据字段field,需要中间字段
            String[] splits = wfField.split("\\.");
            wfField = splits[splits.length - 1];
            String formField = billFormFieldMap.get(wfField);
            String mainField = billFormFieldMap.get(wfField + "_cur");
            if (formField == null && mainField == null) {
                continue;
            }
            String assistWfField;
            if (formField != null) {
                assistWfField = formField.substring(0, formField.length() - 2) + "_cur"
                        + formField.substring(formField.length() - 2);
            } else {
                // Here the _cur column is already known, so removing and re-adding the last two
                // characters leaves its name unchanged.
                assistWfField = mainField.substring(0, mainField.length() - 2)
                        + mainField.substring(mainField.length() - 2);
            }
            // 辅助字段和单据核销字段都存在才放入单据取数需要的字段中
            DynamicObjectType curEntryType = this.getModel().getEntryEntity(curEntryKey).getDynamicObjectType();
            boolean containsAssistField = curEntryType.getProperties().containsKey(assistWfField);
            boolean containsFormField = curEntryType.getProperties().containsKey(formField);
            if (containsAssistField && containsFormField) {
                wfFieldAssistField.put(wfField, assistWfField);
            }
        }
        return wfFieldAssistField;
    }

    /**
     * 算法：
     * 参与方：本次核销金额，金额字段
     * 主方：实际核销主方金额，金额字段，未核销金额(剩余)
     */
    private void calcWfFieldCur(PropertyChangedArgs e) {
        // Spreads an edited _cur amount over the row's other _cur fields in proportion to their
        // base values. It acts only for grids listed in entrywffieldpremap and only when the
        // edited field minus _cur exists and contains the last segment of the grid's main field.
        // Each other listed field gets new value times its base divided by the main base, at scale
        // 10 rounded half up. Example: main base 200, new value 50, other base 80 gives 50 × 80 /
        // 200 = 20.
        String proName = e.getProperty().getName();
        String curEntryKey = e.getProperty().getParent().getName();
        Map<String, List<String>> entryWfPreMap = this.getCacheValueList("entrywffieldpremap");
        List<String> curWfFields = entryWfPreMap.get(curEntryKey);
        // Header fields and grids without such fields stop here, which lets this method run on
        // every property change.
        if (curWfFields == null) {
            return;
        }
        String wfMainField = proName.replace("_cur", "");
        IDataEntityProperty property = e.getProperty().getParent().getProperties().get(wfMainField);
        Map<String, String> entryWfMainFieldMap = this.getCacheMainFieldValue("entrywfmainfieldmap");
        String[] splitWfMainFields = entryWfMainFieldMap.get(curEntryKey).split("\\.");
        String splitWfMainField = splitWfMainFields[splitWfMainFields.length - 1];
        if (property != null && wfMainField.contains(splitWfMainField)) {
            ChangeData[] valueSet = e.getChangeSet();
            for (int i = 0; i < valueSet.length; i++) {
                int rowIndex = valueSet[i].getRowIndex();
                Object newValue = valueSet[i].getNewValue();
                if (newValue instanceof BigDecimal) {
                    // 取到区域内的核销金额并计算区域内各个核销字段的核销金额=区域内核销金额*合计金额比例
                    BigDecimal curMainWfFieldNewValue = (BigDecimal)newValue;
                    BigDecimal wfMainFieldValue = (BigDecimal)this.getModel().getValue(wfMainField, rowIndex);
                    for (String item : curWfFields) {
                        if (proName.equals(item)) {
                            continue;
                        }
                        BigDecimal wfFieldValue = (BigDecimal)this.getModel().getValue(item.replace("_cur", ""), rowIndex);
                        BigDecimal curWfFieldValue = BigDecimal.ZERO;
                        // A zero main base would divide by zero, so the share stays zero instead.
                        if (wfMainFieldValue.compareTo(BigDecimal.ZERO) != 0) {
                            int scale = 10;
                            // Setting the scale before dividing fixes the product at 10 places;
                            // divide then rounds the quotient to 10 places half up.
                            curWfFieldValue = curMainWfFieldNewValue.multiply(wfFieldValue)
                                    .setScale(scale, RoundingMode.HALF_UP)
                                    .divide(wfMainFieldValue, scale, RoundingMode.HALF_UP);
                        }
                        // Writes happen inside beginInit and endInit so they do not re-enter
                        // propertyChanged for each field; updateView then shows the new value.
                        this.getModel().beginInit();
                        this.getModel().setValue(item, curWfFieldValue, rowIndex);
                        this.getModel().endInit();
                        this.getView().updateView(item, rowIndex);
                    }
                }
            }
        }
    }

    /** 自动核销，请求后台服务 */
    private void startAutoManual() {
        // Sends the scheme options, the current time, per-grid conditions from getConditionsMap
        // and extension parameters to startAutoManualWriteOff; grid selections are not read. The
        // return value is ignored, and errors arrive as exceptions caught in generateWfRecord.
        Map<String, Object> schemaMap = this.buildSchemaSortTypeConfigMap();
        Date wfDate = new Date();
        Map<String, Object> extParam = new HashMap<>(16);
        this.putWfParam(extParam, this.getView());
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startAutoManualWriteOff",
                new Object[] {this.getWfTypeByForm(), schemaMap, wfDate, this.getConditionsMap(), extParam});
    }

    /** 手工核销校验 */
    private void startWfManual(OperationResult result) {
        // Validates the selection before a manual write-off. Each grid needs a selected row unless
        // single-sided is checked, in which case one row overall suffices. With whole checked,
        // each grid needs exactly one row for the two listed record templates. Unless fee share or
        // lastwhole is on, selected sums are compared by absolute value; a mismatch opens a
        // confirmation naming the first grid's field, otherwise the write-off runs at once.
        String wfCount = this.getPageCache().get("wfcount");
        int count = 0;
        Boolean single = (Boolean)this.getModel().getValue("single");
        Boolean whole = (Boolean)this.getModel().getValue("whole");
        Boolean lastWhole = (Boolean)this.getModel().getValue("lastwhole");
        BigDecimal firstAllCount = null;
        Boolean isShowConfirm = Boolean.FALSE;
        StringBuilder builder = new StringBuilder();
        DynamicObject wfType = (DynamicObject)this.getModel().getValue("writeofftype");
        // 根据核销记录单据确认模板类别
        DynamicObject record = wfType.getDynamicObject("writeoffrecordbill");
        // The template type is derived from the number of the type's record bill.
        WriteoffTemplateTypeEnum templateType = WfManualUtil.getWfTemplateType(record.getString("number"));
        boolean isMainAssist = WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == templateType;
        boolean isLeft = WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == templateType;
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.getSuffix(i);
            String entryKey = this.getEntryKey("entry" + suffix);
            EntryGrid entryGrid = this.getView().getControl(entryKey);
            int[] rows = entryGrid.getSelectRows();
            // count totals selected rows over all grids for the single-sided check after the loop.
            count += rows.length;
            if (i == 0 && rows.length < 1 && !single) {
                throw new KDBizException(ResManager.loadKDString("选择的主方单据不能为空，请先选择主方单据。", "WfManualPlugin_2",
                    "mpscmm-mscommon-writeoff"));
            }
            if (i > 0 && rows.length < 1 && !single) {
                throw new KDBizException(ResManager.loadKDString("所有参与方单据至少各选择一条数据，请选择单据。",
                    "WfManualPlugin_3", "mpscmm-mscommon-writeoff"));
            }
            // 主辅:都只能选中一条。
            if (whole && rows.length != 1) {
                // Other template types let a whole write-off go on with any number of rows.
                if (isMainAssist) {
                    throw new KDBizException(ResManager.loadKDString(
                        "核销记录结构为主辅结构，主辅方只能一对一完全核销，请重新选择。", "WfManualPlugin_10",
                        "mpscmm-mscommon-writeoff"));
                }
                if (isLeft) {
                    throw new KDBizException(ResManager.loadKDString(
                        "核销记录结构为左右结构，主辅方只能一对一完全核销，请重新选择。", "WfManualPlugin_18",
                        "mpscmm-mscommon-writeoff"));
                }
            }
            // No sums are compared in fee share or lastwhole mode, so no confirmation can appear
            // then.
            if (this.isFeeShare() || lastWhole) {
                continue;
            }
            BigDecimal allCount = this.getWfCount(suffix, entryKey, rows, builder, i);
            // firstAllCount is the first grid's sum, and later grids are compared with it by
            // absolute value. Example: main rows 100 and 50 give 150; a participant sum of -150
            // matches, while 120 sets the confirmation flag.
            if (firstAllCount != null && firstAllCount.abs().compareTo(allCount.abs()) != 0) {
                isShowConfirm = Boolean.TRUE;
            } else {
                firstAllCount = allCount;
            }
        }
        // Only with single-sided on can grids be empty, so this is where an entirely empty
        // selection is caught.
        if (single && count < 1) {
             throw new KDBizException(ResManager.loadKDString("所有参与方单据至少选择一条数据，请选择单据。", "WfManualPlugin_7",
                 "mpscmm-mscommon-writeoff"));
         }
         // The confirmation is skipped for single-sided and whole write-offs and for types whose
         // writeofftype value is B; the message's %s receives the field name collected in builder.
         if (!single && !whole && isShowConfirm
                 && !"B".equals(wfType.getString("writeofftype")) ) {
            String message = this.wfManualConfirmMessage();
            String format = String.format(message, builder.toString());
            this.getView().showConfirm(format,
                    MessageBoxOptions.None, new ConfirmCallBackListener("wfmanual", this));
            // The operation is marked failed without a message so generateWfRecord does not rebind
            // the grids now; confirmCallBack runs the write-off and the rebinding when the user
            // answers Yes.
            result.setSuccess(false);
            result.setShowMessage(false);
         } else {
            this.wfManualDeal();
            // Reached with no mismatch or when the confirmation is skipped; wfManualDeal rechecks
            // the bills and calls the service.
            result.setSuccess(true);
         }
    }

    private BigDecimal getWfCount(String suffix, String entryKey, int[] rows, StringBuilder builder, int index) {
        // 校验主方的值是否一直
        Map<String, String> entryMainFieldMap = this.getCacheMainFieldValue("entrywfmainfieldmap");
        String[] splits = entryMainFieldMap.get(entryKey).split("\\.");
        String formField = splits[splits.length - 1] + "_cur" + suffix;
        String curMainFieldKey = this.getFormField(formField);
        String customField =
                new WfManualPluginExtHandler(this.getView()).manualWriteOffField(this.getWfTypeByForm(), suffix);
        if (StringUtils.isNotEmpty(customField)) {
            curMainFieldKey = customField;
        }
        IDataEntityProperty property = this.getModel().getProperty(curMainFieldKey);
        if (property != null && index == 0) {
            String localeValue = property.getDisplayName().getLocaleValue();
            builder.append(localeValue);
        }
        BigDecimal allCount = BigDecimal.ZERO;
        for (int j = 0; j < rows.length; j++) {
            IDataEntityProperty mainField = this.getModel().getDataEntityType().findProperty(curMainFieldKey);
            // A column missing from the form stops with its key in the message.
            if (mainField == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("核销主字段%s不存在。", "WfManualPlugin_11", "mpscmm-mscommon-writeoff"),
                        curMainFieldKey));
            }
            Object value = this.getModel().getValue(curMainFieldKey, rows[j]);
            BigDecimal curMainFieldValue;
            if (value == null) {
                curMainFieldValue = BigDecimal.ZERO;
            } else {
                curMainFieldValue = (BigDecimal)value;
            }
            if (curMainFieldValue == null || BigDecimal.ZERO.compareTo(curMainFieldValue) == 0) {
                String localeValue = mainField.getDisplayName().getLocaleValue();
                throw new KDBizException(String.format(ResManager
                        .loadKDString("已选择分录(%s)不能为零。", "WfManualPlugin_14", "mpscmm-mscommon-writeoff"),
                        localeValue));
            }
            allCount = allCount.add(curMainFieldValue);
        }
        return allCount;
    }

    /**
     * Handles the answer to the mismatch confirmation. On Yes it runs the write-off and the same
     * rebinding and button reset as generateWfRecord's success path; no application log entry is
     * written and exceptions are not caught here. Other answers and callback ids do nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callbackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callbackId) {
            case "wfmanual":
                if (MessageBoxResult.Yes.equals(result)) {
                    long startTime = System.currentTimeMillis();
                    this.wfManualDeal();
                    long dealEndTime = System.currentTimeMillis();
                    log.info("手工核销处理时间" + (dealEndTime - startTime) + "ms");
                    this.bindEntryData();
                    this.getPageCache().put("currentwfseq", null);
                    this.getView().setVisible(Boolean.TRUE, new String[] {"btncurwf"});
                    long endTime = System.currentTimeMillis();
                    log.info("手工核销处理时间2" + (endTime - startTime) + "ms");
                }
                break;
            default:
                break;
        }
    }

    /** 手工核销，请求后台服务 */
    private void wfManualDeal() {
        // Collects per-grid selections with getEntryIdCurMainFieldValueMaps, which also rechecks
        // the bills and throws before the service call if they changed. params carries
        // entrybillmap, the raw main-field map with its markers, extension parameters, and under
        // entry a map from list index to grid entry key, so each list element can be matched to
        // its grid.
        Map<String, Object> schemaMap = this.buildSchemaSortTypeConfigMap();
        Date wfDate = new Date();
        List<Map<Object, BigDecimal>> curMainFieldValueMaps = this.getEntryIdCurMainFieldValueMaps();
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        Map<String, String> entryWfMainFieldMap = this.getCacheValue("entrywfmainfieldmap");
        Map<String, Object> params = new HashMap<>(16);
        params.put("entrybillmap", entryBillMap);
        params.put("entrywfmainfieldmap", entryWfMainFieldMap);
        Map<Integer, String> indexEntryKeyMap = new HashMap<>(16);
        for (int i = 0; i < curMainFieldValueMaps.size(); i++) {
            String entryKey = "entry" + this.getSuffix(i);
            entryKey = this.getEntryKey(entryKey);
            indexEntryKeyMap.put(i, entryKey);
        }
        this.putWfParam(params, this.getView());
        params.put("entry", indexEntryKeyMap);
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff",
                new Object[] {this.getWfTypeByForm(), schemaMap, wfDate, curMainFieldValueMaps, params});
    }

    @Override
    public void putWfParam(Map<String, Object> params, IFormView view) {
        // Every resolving plugin adds to params in order, so a later plugin can overwrite a key
        // set by an earlier one.
        List<Plugin> plugins = this.getView().getFormShowParameter().getFormConfig().getPlugins();
        for (Plugin plugin : plugins) {
            String className = plugin.getClassName();
            if (plugin.isEnabled() && !WfManualPlugin.this.getClass().getName().equals(className)) {
                IWfManualExtService pagePlugin = WfPluginFactory.getWfManualExtPlugin(className);
                if (pagePlugin != null) {
                    pagePlugin.putWfParam(params, view);
                }
            }
        }
    }

    /**
     * 构造方案参数
     *
     * @return 配置参数
     */
    private Map<String, Object> buildSchemaSortTypeConfigMap() {
        // Packs the scheme id and the six option values under sub_ keys, passing the values as the
        // form holds them; a missing scheme stops with a message.
        Map<String, Object> schemaMap = new HashMap<>(16);
        // 选择核销方案
        Object scheme = this.getModel().getValue("wfscheme");
        if (scheme == null) {
            throw new KDBizException(
                    ResManager.loadKDString("核销方案不能为空, 请填写核销方案。", "WfManualPlugin_0", "mpscmm-mscommon-writeoff"));
        }
        schemaMap.put("sub_wf_scheme", ((DynamicObject)scheme).getPkValue());
        // 顺序号（自动核销参数，手工核销为0）
        schemaMap.put("seq", 0);
        // 单边核销
        schemaMap.put("sub_unilateral", this.getModel().getValue("single"));
        // 蓝字第一
        schemaMap.put("sub_rbpriority", this.getModel().getValue("redbluefirst"));
        // 金额相等优先
        schemaMap.put("sub_equalsfirst", this.getModel().getValue("equalsfirst"));
        // 只取金额相等
        schemaMap.put("sub_onlyequals", this.getModel().getValue("onlyequals"));
        // 整单核销
        schemaMap.put("sub_whole", this.getModel().getValue("whole"));
        // 尾货
        schemaMap.put("sub_lastwhole", this.getModel().getValue("lastwhole"));
        return schemaMap;
    }

    /**
     * 手工选中主方参与方数据
     *
     * @return
     */
    private List<Map<Object, BigDecimal>> getEntryIdCurMainFieldValueMaps() {
        // Builds, in grid order, a map from selected bill entry id to the amount to write off,
        // read from the _cur main column or the extension's custom column. A second map holds the
        // value expected on the bill, from the plain main column when the form has it, else the
        // _cur value. In fee share every grid after the first gets zeros and is not rechecked;
        // other grids go through checkBillIsUpdate and checkSelectDataQfilter before being added.
        List<Map<Object, BigDecimal>> entryIdCurMainFieldValueMaps = new ArrayList<>(16);
        String wfCount = this.getPageCache().get("wfcount");
        Map<String, String> entryMainFieldAllMap = this.getCacheValue("entrywfmainfieldmap");
        Map<String, String> entryMainFieldMap = this.getCacheMainFieldValue("entrywfmainfieldmap");
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        Map<String, String> wfTypeEntryIdMap = this.getCacheValue("writeOffTypeEntryIdsMap");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.getSuffix(i);
            String entryKey = this.getEntryKey("entry" + suffix);
            // 当前参与方核销辅助主方字段
            String[] splits = entryMainFieldMap.get(entryKey).split("\\.");
            String formField = splits[splits.length - 1] + "_cur" + suffix;
            // 当前参与方核销主方字段
            String mainField = splits[splits.length - 1] + suffix;
            String mainFieldAll = entryMainFieldAllMap.get(entryKey);
            String curMainFieldKey = this.getFormField(formField);
            String customMainFieldKey =
                    new WfManualPluginExtHandler(this.getView()).manualWriteOffField(this.getWfTypeByForm(), suffix);
            if (StringUtils.isNotEmpty(customMainFieldKey)) {
                curMainFieldKey = customMainFieldKey;
            }
            // 当前参与方主方字段
            String mainFieldKey = this.getFormField(mainField);
            EntryGrid entryGrid = this.getView().getControl(entryKey);
            // 获取选择的行
            int[] rows = entryGrid.getSelectRows();
            String billType = entryBillMap.get(entryKey);
            // Long.valueOf needs the type entry id that init cached for this grid.
            Long wfTypeBillEntryId = Long.valueOf(wfTypeEntryIdMap.get(entryKey));
            // 构建entryId和核销辅助字段Map
            Map<Object, BigDecimal> entryIdCurMainFieldValueMap = new HashMap<>(rows.length);
            // 构建entryId和主方字段Map
            Map<Object, BigDecimal> entryIdMainFieldValueMap = new HashMap<>(rows.length);
            for (int j = 0; j < rows.length; j++) {
                // Each selected row's bill entry id comes from the grid's billentryid column,
                // ISV-adjusted like other columns; rows sharing an id collapse into one key.
                String entryIdKey = "billentryid" + suffix;
                entryIdKey = this.getFormField(entryIdKey);
                Object entryId = this.getModel().getValue(entryIdKey, rows[j]);
                if (this.isFeeShare() && i > 0) {
                    entryIdCurMainFieldValueMap.put(entryId, BigDecimal.ZERO);
                    entryIdMainFieldValueMap.put(entryId, BigDecimal.ZERO);
                } else {
                    Object value = this.getModel().getValue(curMainFieldKey, rows[j]);
                    BigDecimal curMainFieldValue;
                    if (value == null) {
                        curMainFieldValue = BigDecimal.ZERO;
                    } else {
                        curMainFieldValue = (BigDecimal)this.getModel().getValue(curMainFieldKey, rows[j]);
                    }
                    entryIdCurMainFieldValueMap.put(entryId, curMainFieldValue);
                    // 核销辅助字段和主方字段不一致时校验值
                    IDataEntityProperty property = this.getModel().getDataEntityType().findProperty(mainFieldKey);
                    // When the form has no plain main column, the _cur amount doubles as the
                    // expected bill value.
                    if (property != null) {
                        Object mainFieldValue = this.getModel().getValue(mainFieldKey, rows[j]);
                        entryIdMainFieldValueMap.put(entryId,
                                mainFieldValue == null ? BigDecimal.ZERO : (BigDecimal)mainFieldValue);
                    } else {
                        entryIdMainFieldValueMap.put(entryId,
                                value == null ? BigDecimal.ZERO : (BigDecimal)value);
                    }
                }
            }
            // The checks run for the first grid always, and for every grid outside fee share.
            if (!this.isFeeShare() || i <= 0) {
                // 主方辅方校验
                this.checkBillIsUpdate(splits, mainFieldAll, billType, entryIdMainFieldValueMap, wfTypeBillEntryId);
                // 校验是否需要刷新数据
                this.checkSelectDataQfilter(entryIdCurMainFieldValueMap.keySet(), billType, mainFieldAll, suffix,
                        wfTypeBillEntryId);
            }
            entryIdCurMainFieldValueMaps.add(entryIdCurMainFieldValueMap);
        }
        return entryIdCurMainFieldValueMaps;
    }

    /**
     * Confirms every selected id still matches the grid's current filters by querying the bill for
     * those ids together with the filters from buildQfilter and comparing the row count with the
     * id count. Example: three ids selected, one of which no longer passes the page filter, give
     * two rows and the refresh message.
     */
    private void checkSelectDataQfilter(Set<Object> ids, String entityNumber, String wfMainField, String suffix,
            Long wfTypeBillEntryId) {
        // The id path of the bill entry comes from WfManualUtil.getEntryKey.
        String entryKey = WfManualUtil.getEntryKey(entityNumber, wfMainField, wfTypeBillEntryId);
        QFilter qFilter = new QFilter(entryKey, "in", ids);
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(qFilter);
        // 重新获取过滤条件
        qFilters.addAll(this.buildQfilter(entityNumber, suffix));
        DynamicObjectCollection query =
                QueryServiceHelper.query(entityNumber, entryKey, this.getFilters(qFilters));
        if (query.size() != ids.size()) {
            throw new KDBizException(
                    ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5", "mpscmm-mscommon-writeoff"));
        }
    }

    /**
     * 构造过滤条件数组
     *
     * @param billFilters
     * @return
     */
    private QFilter[] getFilters(List<QFilter> billFilters) {
        // Returns null for an empty list instead of an empty array; the only caller always adds
        // the id filter first, so its list is never empty.
        QFilter[] billfs = null;
        if (billFilters.size() > 0) {
            billfs = billFilters.toArray(new QFilter[] {});
        }
        return billfs;
    }

    /**
     * 校验单据是否被修改
     *
     * @param splits
     * @param mainFieldAll
     * @param billType
     * @param entryIdMainFieldValueMap
     */
    private void checkBillIsUpdate(String[] splits, String mainFieldAll, String billType,
            Map<Object, BigDecimal> entryIdMainFieldValueMap, Long wfTypeBillEntryId) {
        // Rechecks the selected rows against the bill before writing off. The main field's marker
        // decides how the current value is computed: B evaluates the type's formula over the row,
        // C asks the main-field plugin, A or no marker reads the field. The loaded snapshot value
        // is subtracted, and the result must equal the expected grid value by compareTo, so 300.00
        // equals 300. Example: bill value 500 minus snapshot 200 gives 300; a grid value of 300
        // passes, 350 gives the refresh message.
        String idKey;
        // A dotted main field lives in an entry, so the id key is that entry's id; a header field
        // uses the bill id. Formula and plugin fields replace it below.
        if (splits.length > 1) {
            idKey = splits[0] + ".id";
        } else {
            idKey = "id";
        }
        String expression = "";
        // 根据取值方式判断主方字段类型，B:表达式,C:自定义,A:字段
        String[] mainFields = mainFieldAll.split("@@");
        String mainFieldType = "";
        String mainField = "";
        IWriteOffMainFieldCalPlugin mainFieldCal = null;
        List<String> billFields = new ArrayList<>(16);
        if (mainFields.length > 1) {
            mainFieldType = mainFields[1];
            if ("B".equals(mainFieldType)) {
                String mainFieldExpress = mainFields[0];
                Set<String> expressionField = WfManualUtil.getExpressionField(billType, mainFieldAll);
                billFields.addAll(expressionField);
                // The formula text is the expression inside the cached CRCondition JSON.
                expression = this.getExpression(mainFieldExpress);
                idKey = WfManualUtil.getEntryKey(billType, mainFieldAll, wfTypeBillEntryId);
            } else if ("C".equals(mainFieldType)) {
                mainFieldCal = WfPluginExtFactory.getWfMainFiledPlugin(mainFields[0], wfTypeBillEntryId);
                billFields.addAll(mainFieldCal.calNeedFields());
                idKey = WfManualUtil.getEntryKey(billType, mainFieldAll, wfTypeBillEntryId);
            } else if ("A".equals(mainFieldType)) {
                mainField = WfManualUtil.changeField(mainFields[0]);
                billFields.add(mainFields[0]);
            }
        } else {
            mainField = WfManualUtil.changeField(mainFieldAll);
            billFields.add(mainFieldAll);
        }
        Set<String> fields = WfManualUtil.changeField(new ArrayList<>(billFields));
        StringBuilder builder = WfManualUtil.addFormFields(fields, billType);
        // id is added to the selection when the key is an entry id, because the snapshot lookup
        // and the loop below also need the bill id.
        String selectFields = "id".equals(idKey) ? builder.append(idKey).toString()
                : builder.append(idKey).append(", id ").toString();
        QFilter qFilter = new QFilter(idKey, "in", entryIdMainFieldValueMap.keySet());
        DynamicObjectCollection queryList =
                QueryServiceHelper.query(billType, selectFields, qFilter.toArray());
        // A row count different from the id count means some selected id no longer exists on the
        // bill.
        if (entryIdMainFieldValueMap.size() != queryList.size()) {
            throw new KDBizException(
                    ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5", "mpscmm-mscommon-writeoff"));
        }
        // 构造快照 区分单据分录特殊处理
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, selectFields,
                qFilter.toArray(), null);
        // The copy gives a separate pass for gathering bill ids for the snapshot, leaving billDs
        // for the value loop.
        DataSet billIdDs = billDs.copy();
        List<Object> billIdList = new ArrayList<>(16);
        for (Row row : billIdDs) {
            Object billId = row.get("id");
            billIdList.add(billId);
        }
        billIdDs.close();
        WFSnapshotContext snapShootHolder = new WFSnapshotContext(null);
        snapShootHolder.loadSnapShootMap(billIdList, billType);
        for (Row row : billDs) {
            BigDecimal value = BigDecimal.ZERO;
            if ("B".equals(mainFieldType)) {
                Map<String, Object> args = new HashMap<>(16);
                Set<String> expressionField = WfManualUtil.getExpressionField(billType, mainFieldAll);
                for (String field : expressionField) {
                    Object fieldValue = row.get(field);
                    // Formula arguments are named by the last dot segment of each field.
                    String[] fieldSplits = field.split("\\.");
                    args.put(fieldSplits[fieldSplits.length - 1], fieldValue);
                }
                Object result = FormulaEngine.execExcelFormula(expression, args);
                value = result == null ? BigDecimal.ZERO : (BigDecimal)result;
            } else if ("C".equals(mainFieldType) && mainFieldCal != null) {
                BigDecimal result = mainFieldCal.wfManualmainFieldCal(row);
                value = result == null ? BigDecimal.ZERO : result;
            } else {
                BigDecimal result = row.getBigDecimal(mainField);
                value = result == null ? BigDecimal.ZERO : result;
            }
            Long billId = row.getLong("id");
            Long billEntryId = row.getLong(idKey);
            // The snapshot is looked up by the cached field text for A and B, or by the plugin's
            // class name for C, together with bill id, bill type, entry id and entry name.
            String snapFieldKey = mainFieldCal == null ? mainFields[0] : mainFieldCal.getClass().getName();
            BigDecimal snapShotValue = snapShootHolder.getSnapShotValue(snapFieldKey, billId, billType, billEntryId,
                    this.getEntrySignName(idKey));
            // 取快照后数据
            BigDecimal actualValue = value.subtract(snapShotValue);
            BigDecimal expectedValue = entryIdMainFieldValueMap.get(row.get(idKey));
            if (actualValue.compareTo(expectedValue) != 0) {
                // The DataSet is closed before throwing so the query is released.
                billDs.close();
                throw new KDBizException(
                        ResManager.loadKDString("系统检查到单据已被修改，请重新刷新界面。", "WfManualPlugin_5", "mpscmm-mscommon-writeoff"));
            }
        }
        billDs.close();
    }

    /**
     * 分录名称符号
     */
    private String getEntrySignName(String mainEntryId) {
        // Returns the entry name part of an id key, or a single space when the key is the plain
        // bill id. Example: billentry.id gives billentry; id gives a space.
        String[] splits = mainEntryId.split("\\.");
        String entryName = splits[0];
        return "id".equals(entryName) ? " " : entryName;
    }

    /**
     * 构建自动核销条件配置参数
     *
     * @return 配置Map
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> getConditionsMap() {
        // conditionsMap<核销类别分录id, <pageFilter, 表单核销类型分录自定义参数>>
        Map<String, Map<String, String>> billConditionsMap = new LinkedHashMap<>(16);
        // Builds the auto write-off conditions per grid, keyed by the type's bill entry id and
        // kept in grid order by the LinkedHashMap. Each inner map holds the serialized page filter
        // plus the raw type and participant filter texts.
        String wfCount = this.getPageCache().get("wfcount");
        for (int i = 0; i < Integer.parseInt(wfCount); i++) {
            String suffix = this.getSuffix(i);
            String curEntryKey = "entry" + suffix;
            curEntryKey = this.getEntryKey(curEntryKey);
            // 转换单据条件
            Map<String, String> entryFilterStrMap = this.getCacheValue("entryfilterstrmap");
            String wfCfgFilter = entryFilterStrMap.get(curEntryKey);
            // 转换参与方过滤条件
            Map<String, String> entryCFilterStrMap = this.getCacheValue("entrycfilterstrmap");
            String wfCfgCFilter = entryCFilterStrMap.get(curEntryKey);
            // 构造最外层Qfilter
            String filterText = this.getPageFilter(curEntryKey);
            log.info("手工自动核销过滤条件:" + filterText);
            // 构造转换条件为Map
            Map<String, String> conditionMap = new HashMap<>(8);
            conditionMap.put("pageFilter", filterText);
            conditionMap.put("wfTypeFilter", wfCfgFilter);
            conditionMap.put("wfTypeCFilter", wfCfgCFilter);
            String writeOffTypeEntryId = this.getCacheValue("writeOffTypeEntryIdsMap").get(curEntryKey);
            billConditionsMap.put(writeOffTypeEntryId, conditionMap);
        }
        return billConditionsMap;
    }

    /**
     * Serializes one grid's page-side filter: extension filters first, then the saved or default
     * page filter, all joined with and onto a 1 = 1 filter so an empty list still yields a
     * condition. The type and participant filters are left out here because getConditionsMap sends
     * them separately.
     */
    private String getPageFilter(String curEntryKey) {
        Map<String, String> entryBillMap = this.getCacheValue("entrybillmap");
        String filterText = this.getPageFilterCacheValue("writeOffPageFilter", curEntryKey);
        String entityNumber = entryBillMap.get(curEntryKey);
        QFilter curBillFilter = FilterGridControlUtils.filterTextToQfilter(entityNumber, filterText);
        List<QFilter> billFilters = new ArrayList<>(16);
        Map<String, Object> pageDataMap = new HashMap<>(16);
        pageDataMap.put("model", this.getModel());
        pageDataMap.put("view", this.getView());
        this.addBillFilter(curEntryKey, entityNumber, billFilters, pageDataMap);
        // 页面过滤条件
        billFilters.add(curBillFilter);
        QFilter qFilterPage = new QFilter("1", "=", 1);
        for (QFilter qFilter : billFilters) {
            qFilterPage.and(qFilter);
        }
        return qFilterPage.toSerializedString();
    }

    /**
     * Parses the cached formula JSON as a CRCondition and returns its expression text.
     */
    private String getExpression(String wfMainField) {
        CRCondition condition = SerializationUtils.fromJsonString(wfMainField, CRCondition.class);
        return condition.getExpression();
    }

    /**
     * Returns the form field name, trying the ISV-prefixed name when the plain one is not a field;
     * if neither exists the plain name is returned unchanged and callers then find no property.
     */
    private String getFormField(String formField) {
        MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        if (!allFields.containsKey(formField)) {
            String isvKey = ISVService.getISVInfo().getId();
            String newFormField = isvKey + "_" + formField;
            if (allFields.containsKey(newFormField)) {
                formField = newFormField;
            }
        }
        return formField;
    }

    /**
     * Same lookup as getFormField but over the form's entities, turning an entry key into the
     * ISV-prefixed one when only that exists.
     */
    private String getEntryKey(String entryKey) {
        MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if (!allEntities.containsKey(entryKey)) {
            String isvKey = ISVService.getISVInfo().getId();
            String newEntryKey = isvKey + "_" + entryKey;
            if (allEntities.containsKey(newEntryKey)) {
                entryKey = newEntryKey;
            }
        }
        return entryKey;
    }

    /** 核销方式勾选时，取消与之互斥的其他核销方式 */
    private void writeOffMethodChanged(String method) {
        // Checking an option clears the ones that conflict with it; unchecking does nothing. Each
        // clearing setValue fires propertyChanged again, but a cleared option enters no branch, so
        // the chain stops. Example: checking whole clears onlyequals, single, redbluefirst,
        // equalsfirst and lastwhole; checking redbluefirst clears only single and whole.
        if ("whole".equals(method)) {
            if ((Boolean)this.getModel().getValue("whole")) {
                this.getModel().setValue("onlyequals", Boolean.valueOf(false));
                this.getModel().setValue("single", Boolean.valueOf(false));
                this.getModel().setValue("redbluefirst", Boolean.valueOf(false));
                this.getModel().setValue("equalsfirst", Boolean.valueOf(false));
                this.getModel().setValue("lastwhole", Boolean.FALSE);
            }
        } else if ("equalsfirst".equals(method)) {
            if ((Boolean)this.getModel().getValue("equalsfirst")) {
                this.getModel().setValue("onlyequals", Boolean.valueOf(false));
                this.getModel().setValue("single", Boolean.valueOf(false));
                this.getModel().setValue("whole", Boolean.valueOf(false));
                this.getModel().setValue("lastwhole", Boolean.FALSE);
            }
        } else if ("onlyequals".equals(method)) {
            if ((Boolean)this.getModel().getValue("onlyequals")) {
                this.getModel().setValue("equalsfirst", Boolean.valueOf(false));
                this.getModel().setValue("whole", Boolean.valueOf(false));
                this.getModel().setValue("single", Boolean.valueOf(false));
                this.getModel().setValue("lastwhole", Boolean.FALSE);
            }
        } else if ("single".equals(method)) {
            if ((Boolean)this.getModel().getValue("single")) {
                this.getModel().setValue("whole", Boolean.valueOf(false));
                this.getModel().setValue("equalsfirst", Boolean.valueOf(false));
                this.getModel().setValue("onlyequals", Boolean.valueOf(false));
                this.getModel().setValue("redbluefirst", Boolean.valueOf(false));
                this.getModel().setValue("lastwhole", Boolean.FALSE);
            }
        } else if ("redbluefirst".equals(method)) {
            if ((Boolean)this.getModel().getValue("redbluefirst")) {
                this.getModel().setValue("single", Boolean.valueOf(false));
                this.getModel().setValue("whole", Boolean.valueOf(false));
            }
        } else if ("lastwhole".equals(method) && (Boolean)this.getModel().getValue("lastwhole")) {
            this.getModel().setValue("equalsfirst", Boolean.FALSE);
            this.getModel().setValue("onlyequals", Boolean.FALSE);
            this.getModel().setValue("whole", Boolean.FALSE);
        }
    }

    /**
     * Picks the enabled scheme of the current type with the lowest number, ordered by number and
     * limited to one, and loads it from cache into the scheme field; when the type has none the
     * field keeps its value.
     */
    private void setDefaultScheme() {
        QFilter wfTypef = new QFilter("writeofftype", "=", this.getWfTypeByForm());
        QFilter enablef = new QFilter("enable", "=", Boolean.TRUE);
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName(), "msmod_scheme",
                new QFilter[] {wfTypef, enablef}, "number", 1);
        if (schemeIds.size() > 0) {
            this.getModel().setValue("wfscheme",
                    BusinessDataServiceHelper.loadSingleFromCache(schemeIds.get(0), "msmod_scheme"));
        }
    }

    /**
     * Opens the write-off records of this user's run with the highest wfseq. The sequence is
     * cached after the first lookup, and generateWfRecord and confirmCallBack clear it after each
     * write-off so the next click finds the newest. With no record at all it returns silently;
     * when the cached run has no records left it shows a tip.
     */
    private void viewCurrent() {
        String entityName = this.getPageCache().get("recordentity");
        String currentwfseq = this.getPageCache().get("currentwfseq");
        QFilter creatorf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        if (currentwfseq == null) {
            DynamicObjectCollection wfRecordDycs = QueryServiceHelper.query(entityName, "wfseq",
                    new QFilter[] {creatorf}, "wfseq desc", 1);
            if (wfRecordDycs.isEmpty()) {
                return;
            }
            currentwfseq = wfRecordDycs.get(0).getString("wfseq");
            this.getPageCache().put("currentwfseq", currentwfseq);
        }
        QFilter wfSeqf = new QFilter("wfseq", "=", currentwfseq);
        QFilter[] filters = new QFilter[] {creatorf, wfSeqf};
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        if (ids.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未找到本次核销记录，可能已被反核销。", "WfManualPlugin_12", "mpscmm-mscommon-writeoff"));
            return;
        }
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Object id : ids) {
            linkQueryPkIdCollection.addLinkQueryPkId(id);
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.setBillFormId(entityName);
        // The list is limited both to the found ids and to records created by this user.
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(creatorf));
        showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("wftypeid", this.getPageCache().get("writeOffTypeId"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the full record list of the cached record entity in a new tab, passing the cached type
     * id as wftypeid.
     */
    private void viewHistory() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(this.getPageCache().get("recordentity"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("wftypeid", this.getPageCache().get("writeOffTypeId"));
        this.getView().showForm(parameter);
    }

    /**
     * Uses the exception message, or when there is none the stack trace, one frame per line, as
     * the text for the notification and the log entry.
     */
    private String getErrorMsgByExp(Exception e) {
        String errorMsg;
        if (e.getMessage() != null) {
            errorMsg = e.getMessage();
        } else {
            StringBuilder sb = new StringBuilder();
            StackTraceElement[] errs = e.getStackTrace();
            for (StackTraceElement err : errs) {
                sb.append(err).append('\n');
            }
            errorMsg = sb.toString();
        }
        return errorMsg;
    }

    // ----------------------ISchemeSavePlugin实现-----------
    @Override
    public boolean checkDataChangedExt() {
        // Returns false for the ISchemeSavePlugin data-change check.
        return false;
    }
    
    /**
     * Fee share applies when the type's writeofftype value is B, except that the two fee-share
     * types in WriteOffTypeIdConst are excluded while the write-off share parameter is off. A type
     * must be on the form, and the parameter is read on every call.
     */
    public boolean isFeeShare() {
        boolean writeOffShare = WriteOffParamManager.create().isWriteOffShare();
        DynamicObject wfType = (DynamicObject)this.getModel().getValue("writeofftype");
        Long wfid = wfType.getLong("id");
        if(!writeOffShare && (WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE.equals(wfid)||WriteOffTypeIdConst.HXLB_ESTFEE_SHARE.equals(wfid))){
            return false;
        }
        return "B".equals(wfType.getString("writeofftype"));
    }
}
