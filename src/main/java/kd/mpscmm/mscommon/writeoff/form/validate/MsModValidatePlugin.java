/*
 * A form plugin for a write-off test page. The user picks a bill type, selects rows in a
 * bill-number grid and presses buttons. Most buttons run a list of write-off actions over the
 * selected bills inside a new transaction. The resulting match groups, write-off objects,
 * pre-match data and failure text are then written into the form's entries. Other buttons and
 * operations do the following: they remove the write-off operation rule sets, clear the lock
 * table, test scheme matching, show the query fields, and add or list write-off snapshots. Nearly
 * every path starts from getSelectedBill, which turns the selected grid rows into loaded bill
 * records.
 */
package kd.mpscmm.mscommon.writeoff.form.validate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.BillSelectFieldLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowBillWfExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowPreMatchExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowWriteOffLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadMatchRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadShareRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadWriteBackRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.PageShowHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffHelpr;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.form.AbstractWfFormPlugin;
import kd.mpscmm.mscommon.writeoff.form.beforeselect.BillEnableWFRecord;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * ms校验工具
 *
 */
public class MsModValidatePlugin extends AbstractWfFormPlugin implements ClickListener {

    /**
     * Control keys of the buttons dispatched in click; each one picks which action list or
     * maintenance task runs.
     */
    private static final String SEARCH = "confsearch";
    private static final String SEARCH_DELETE = "confsearch1";
    private static final String PRE_MATCH = "prematch";
    private static final String SEARCH_DELETE_WF_REDIS = "confsearch123";

    /**
     * Grid whose selected rows identify the bills to process, read through its billno column.
     */
    private static final String ENTRY_BILL_LIST = "billlist";
    private static final String BILL_TYPE = "billtype";
    private static final String BILLNO = "billno";
    private static final String WFEXECUTE = "wfexecute";
    private static final String WFEXECUTE_TEST = "wfexecute_test";

    /**
     * 方案名称
     */
    public static final String SCHEMESET_NAME = "schemeset_name";

    public static final String SEARCH_WRITEOFF_TYPE="writeofftype";

    /**
     * Operation keys whose business rule sets deleteService removes for the chosen bill type.
     */
    private static final String WRITE_OFF_OP = "WriteoffOp";
    private static final String BACK_WRITE_OFF_OP = "BackWriteoffOp";

    public static final String BILLNO_DISPLAY="billno_display";

    private static final Log logger = LogFactory.getLog(MsModValidatePlugin.class);

    /**
     * Attaches the BillEnableWFRecord F7 filter to the bill type field and registers the button
     * keys that click handles.
     */
    @Override
    public void registerListener(EventObject e) {
        FormUtils.addF7Listener(new BillEnableWFRecord(), this, BILL_TYPE);
        addClickListeners(new String[]{SEARCH, WFEXECUTE,"buttonap","selectok","schemematch","showselectfield","prematch",SEARCH_DELETE,SEARCH_DELETE_WF_REDIS});
    }

    @Override
    public void click(EventObject e) {
        // The bill type is read once before dispatch and is null when no bill type is chosen.
        super.click(e);
        String key = FormUtils.getControlEventKey(e);
        String billtype=getBillType();
        // The three pipeline buttons share the grouping actions. wfexecute adds the execution step
        // and prematch adds the pre-match step.
        switch (key) {
            case SEARCH:
                clickMatch(billtype,getGroupActions());
                break;
            case WFEXECUTE:
            case WFEXECUTE_TEST:
                clickMatch(billtype,getExecuteActions());
                break;
            case PRE_MATCH:
                clickMatch(billtype,getPreExecuteActions());
                break;
            case SEARCH_DELETE:
                deleteService(billtype);
                break;
            case SEARCH_DELETE_WF_REDIS:
                deleteWfRedisService();
                break;
            case "schemematch":
                schemeMatch(billtype);
                break;
            case "showselectfield":
                showSelectField(billtype);
                break;

            default:
        }
    }

    /**
     * Runs the load actions without grouping, so the context holds configs and field info. For
     * each write-off type whose bill config matches billtype and has a column config, it builds
     * one line of select fields. Nothing is shown when no bill is selected, because clickMatch
     * then returns null.
     */
    private void showSelectField(String billtype) {
        List<AbstractWriteOffAction> actions=new ArrayList<>();
        actions.add(new FlowWriteOffLoadAction());
        actions.add(new LoadMatchRuleAction());
        actions.add(new LoadWriteBackRuleAction());
        actions.add(new LoadShareRuleAction());
        actions.add(new BillSelectFieldLoadAction());
        WriteOffExecuteContext context=clickMatch(billtype,actions);
        if (context!=null){
            List<String> queryStrs=new ArrayList<>(16);
            BillFieldInfoManager billFieldInfo = context.getBillFieldInfo();
            List<WriteOffTypeConfig> typeConfigs = context.getConfigManager().getAllWriteOffTypeConfigs();
            for (WriteOffTypeConfig writeOffTypeConfig : typeConfigs) {
                List<WriteOffBillConfig> writeOffBillConfigs = writeOffTypeConfig.getBillConfigs();
                for (WriteOffBillConfig billConfig : writeOffBillConfigs) {
                    // Equality is checked on the config side, so a null billtype simply matches
                    // nothing.
                    if (billConfig.getBillType().equals(billtype)){
                        WriteOffColumnConfig writeOffColumnConfig = billConfig.getWriteOffColumnConfig();
                        if (writeOffColumnConfig!=null){
                            // The main field calculation class decides which entry the select
                            // fields are built for.
                            String mainFieldEntry = writeOffColumnConfig.getWfFieldInfo().getMainFieldCalClass().mainFieldEntry();
                            String buildSelectField = billFieldInfo.buildSelectField(billtype, mainFieldEntry);

                            // Produces, for example, "WriteOffType:TypeA——<field list>;" followed
                            // by a newline, one line per matching type.
                            StringBuilder text=new StringBuilder();
                            text.append("WriteOffType:");
                            text.append(writeOffTypeConfig.getName());
                            text.append("——");
                            text.append(buildSelectField);
                            text.append(";\n");

                            queryStrs.add(text.toString());
                        }

                    }

                }
            }
            //展示各核销类型的查询字段
            FormShowParameter textShow=new FormShowParameter();
            // The multi-line text form receives the whole list under the "params" key and opens as
            // a modal dialog.
            textShow.setFormId("bos_multitext");
            textShow.getCustomParams().put("params",queryStrs);
            textShow.setCaption("QueryString");
            textShow.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(textShow);
        }
    }


    /**
     * Needs at least one scheme in wfschemes and at least one selected bill, otherwise it throws
     * KDBizException with the message key. It then shows whatever getMatchedBillByScheme returns
     * for the scheme ids and bill pks, as a string.
     */
    private void schemeMatch(String billtype) {
        MulBasedataDynamicObjectCollection wfSchemes=(MulBasedataDynamicObjectCollection)this.getValue("wfschemes");
        if (wfSchemes.isEmpty()) throw new KDBizException("plsInsertWfSchemes");

        List<DynamicObject> selectedBills = getSelectedBill(billtype);
        if (selectedBills.isEmpty()) throw new KDBizException("plsSelectBill");
        List<Long> schemeIds=new ArrayList<>(16);
        for (DynamicObject scheme:wfSchemes){
            // Each multi-basedata row wraps the referenced scheme in fbasedataid, and the scheme's
            // id is taken from there.
            schemeIds.add(scheme.getDynamicObject("fbasedataid").getLong("id"));
        }
        List<Object> billIds=new ArrayList<>(16);
        for (DynamicObject bill:selectedBills){
            billIds.add(bill.getPkValue());
        }

        this.getView().showMessage(String.valueOf(WriteOffHelpr.getMatchedBillByScheme(schemeIds,billtype,billIds)));
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName=e.getProperty().getName();
        // Only bill type changes are handled; all other properties fall through.
        switch (propName){
            case BILL_TYPE:
                billTypeChange(e);
                break;
            default:
        }
    }

    /**
     * Reloads the writeoffop combo with every operation defined on the new bill type's form. Only
     * the first change set is read. When the field is cleared, the new value is null and the old
     * items stay in the combo.
     */
    private void billTypeChange(PropertyChangedArgs e) {
        ChangeData changeData=e.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        if (newValue!=null){
            List<ComboItem> operationItems = new ArrayList<>(16);
            String formId = newValue.getString("number");
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
            for (Map<String, Object> op : ops) {
                String opKey = (String)op.get("key");
                // Each operation's localized name map becomes the label and its key becomes the
                // value, so writeoffop stores an operation key.
                operationItems.add(new ComboItem(LocaleString.fromMap((Map)op.get("name")), opKey));


            }
            ComboEdit woffEdit = (ComboEdit)this.getView().getControl("writeoffop");
            woffEdit.setComboItems(operationItems);
        }

    }

    /**
     * Clears the three result entries and executeinfo before anything else, so old results vanish
     * even when no bill is selected and null is returned. It then builds a flow context from the
     * bill pks and the chosen operation and runs the actions over it.
     */
    private WriteOffExecuteContext clickMatch(String billtype,List<AbstractWriteOffAction> actions) {
        this.getModel().deleteEntryData("schemeset_entry");
        this.getModel().deleteEntryData("subentryentity");
        this.getModel().deleteEntryData("submatchentry");

        this.getModel().setValue("executeinfo","");
        List<DynamicObject> selectedBills = getSelectedBill(billtype);
        if (selectedBills.isEmpty()) return null;
        List<Object> billIds=new ArrayList<>(16);
        for (DynamicObject bill:selectedBills){
            billIds.add(bill.getPkValue());
        }

        String op = (String)this.getValue("writeoffop");
        long startTime = System.currentTimeMillis();

        WriteOffActionProcessor processor = WriteOffActionProcessor.build(actions);
        WriteOffExecuteContext context =WriteOffExecuteContext.createFlow(billtype,billIds,op);

        // requiresNew runs the actions in their own transaction. On failure the transaction is
        // marked for rollback and the error is rethrown. Errors from closing are attached as
        // suppressed, so the original error surfaces.
        TXHandle tx = TX.requiresNew();
        Throwable throwable=null;
        try {
            processor.doProcess(context);
        }catch (Throwable e) {
            throwable=e;
            tx.markRollback();
            throw e;
        }finally {
            if (tx!=null){
                if (throwable != null) {
                    try {
                        tx.close();
                    } catch (Throwable t) {
                        throwable.addSuppressed(t);
                    }
                } else {
                    tx.close();
                }
            }
        }

        // Reached only on success; a run from 1000 ms to 1250 ms shows "cost:250ms".
        getView().showSuccessNotification("cost:" + (System.currentTimeMillis() - startTime) + "ms");

        //解析数据
        parseResult(context);
        return context;
    }


    /**
     * Writes the failure text, then one schemeset_entry row per match group, each with its two
     * sub-entries. beginInit and endInit keep the bulk writes from raising change events, so
     * updateView is needed to refresh the page.
     */
    private void parseResult(WriteOffExecuteContext context) {
        List<WriteOffMatchGroup> matchGroups = context.getMatchGroups();

        showExecuteInfo(context);

        this.getModel().beginInit();
        for (WriteOffMatchGroup group:matchGroups){
            // The returned row index ties the header values and both sub-entries to the same group
            // row.
            int i = this.getModel().createNewEntryRow("schemeset_entry");
            this.getModel().setValue(SCHEMESET_NAME, group.getSchemeConfig().getObj(), i);
            this.getModel().setValue("wftype", group.getTypeConfig().getObj(), i);
            this.getModel().setValue("wfbilltype", group.getBillTypeConfig().getBillAlias(), i);
            this.getModel().setValue("matchkeyinfo", buildMatchKey(group.getMatchKeys()), i);

            //核销对象
            setGroupPageData(group, i);

            //匹配对象
            setMatchPageData(i,group,context);

        }
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Looks up pre-match results by the group's type context, then by scheme id, then by group
     * key. It returns early and leaves the sub-entry untouched when the scheme has no data. Each
     * inner map becomes one submatchentry row, with the six fields copied under the same names.
     */
    private void setMatchPageData(int i, WriteOffMatchGroup group, WriteOffExecuteContext context) {

        Long schemeId = group.getSchemeConfig().getId();
        Map<Long, Map<String, List<List<Map<String, Object>>>>> preMatchMap=
                context.getTypeContext(group.getTypeConfig().getId()).getPreMatchMap();
        Map<String, List<List<Map<String, Object>>>> schemes = preMatchMap.get(schemeId);
        if (MapUtils.isEmpty(schemes)) return ;
        List<List<Map<String, Object>>> schemeQuery = schemes.get(group.getGroupKey());

        DynamicObject schemesetEntry = getModel().getEntryRowEntity("schemeset_entry", i);
        DynamicObjectCollection subEntry =schemesetEntry.getDynamicObjectCollection("submatchentry");
        // Clearing first keeps rows from an earlier fill of the same row index from piling up.
        subEntry.clear();

        for (List<Map<String, Object>> list:schemeQuery){
            for (Map<String, Object> matchData:list){
                DynamicObject obj=subEntry.addNew();
                obj.set("matchbill",matchData.get("matchbill"));
                obj.set("matchobjbillno",matchData.get("matchobjbillno"));
                obj.set("matchobjtype",matchData.get("matchobjtype"));
                obj.set("matchobjbillid",matchData.get("matchobjbillid"));
                obj.set("curmatchnum",matchData.get("curmatchnum"));
                obj.set("matchnum",matchData.get("matchnum"));
            }
        }
    }

    /**
     * Adds one subentryentity row per write-off object in the group, after clearing the existing
     * rows.
     */
    private void setGroupPageData(WriteOffMatchGroup group, int i) {
        DynamicObjectCollection subEntry = (DynamicObjectCollection)this.getModel().getValue("subentryentity", i);
        subEntry.clear();
        List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
        for (WriteOffObject wfObj:writeOffObjects){
            DynamicObject obj=subEntry.addNew();
            obj.set("wfobjbillno",wfObj.getValue("billno"));
            // Type code "0" marks an object at bill level and "1" marks any other object.
            if (wfObj.isBillObj()){
                obj.set("wfobjtype","0");
            }else{
                obj.set("wfobjtype","1");
            }
            obj.set("wfobjbillid",wfObj.getWriteOffObjectPk());
            // The current write-off number and the total write-off number are shown side by side
            // for comparison.
            obj.set("curwfnum", wfObj.getWriteOffObjectBase().getCurWriteOffNumber());
            obj.set("wfnum", wfObj.getWriteOffObjectBase().getWriteOffNumber());
        }
    }

    /**
     * Joins the match key values, each followed by a space. Records appear as entity name plus pk
     * in brackets. For a record of entity X with pk 42 followed by the string "A", the result is
     * "X[42] A ".
     */
    private String buildMatchKey(List<Object> list) {
        StringBuilder buildKey=new StringBuilder();
        for (Object object:list){
            if (object instanceof DynamicObject){
                DynamicObject obj=(DynamicObject)object;
                buildKey.append(obj.getDataEntityType().getName());
                buildKey.append("[");
                buildKey.append(obj.getPkValue());
                buildKey.append("]");
            }else {
                buildKey.append(object);
            }
            buildKey.append(" ");
        }
        return buildKey.toString();
    }

    /**
     * The header shows how each failure key is composed. Each key is followed by " : " and its
     * message list printed in list form, such as "[msg1, msg2]".
     */
    private void showExecuteInfo(WriteOffExecuteContext context) {
        WriteOffExeucteInfo executeInfo = context.getExecuteInfo();
        Map<String, List<String>> executeFailInfos = executeInfo.getExecuteFailInfos();

        StringBuilder text=new StringBuilder();

        text.append("billId - wftypeId - wfObjId - wfSchemeId\n");
        for (Map.Entry<String, List<String>> failInfoEntry:executeFailInfos.entrySet()){
            text.append(failInfoEntry.getKey());
            text.append(" : ");
            text.append(failInfoEntry.getValue());
            text.append("\n");
        }
        this.getModel().setValue("executeinfo",text.toString());
    }


    /**
     * Returns a new list on each call, so the execute and pre-match variants can append to it
     * without affecting each other. The order runs loading, then rule loading, then select fields,
     * then grouping.
     */
    public List<AbstractWriteOffAction> getGroupActions() {
        List<AbstractWriteOffAction> actions = new ArrayList<>();
        actions.add(new FlowWriteOffLoadAction());
        actions.add(new LoadMatchRuleAction());
        actions.add(new LoadWriteBackRuleAction());
        actions.add(new LoadShareRuleAction());
        actions.add(new BillSelectFieldLoadAction());
        actions.add(new FlowBillGroupAction());

        return actions;
    }

    public List<AbstractWriteOffAction> getExecuteActions(){
        List<AbstractWriteOffAction> actions = getGroupActions();
        actions.add(new FlowBillWfExecuteAction());
        return actions;
    }

    public List<AbstractWriteOffAction> getPreExecuteActions(){
        List<AbstractWriteOffAction> actions = getGroupActions();
        actions.add(new FlowPreMatchExecuteAction());
        return actions;
    }

    /**
     * Deletes every row of t_msmod_lock on the scm route. This releases the locks of all bill
     * types, not only the one chosen.
     */
    private void deleteWfRedisService() {
        String sql="delete  from t_msmod_lock";
        DB.execute(DBRoute.of("scm"),sql);
        logger.info("释放锁成功");
    }

    /**
     * Removes the business rule sets tied to the write-off and back write-off operations of the
     * given bill type.
     */
    private void deleteService(String billtype) {
        OpBizRuleSetWriter.deleteOpBizRuleSet(billtype, WRITE_OFF_OP);
        OpBizRuleSetWriter.deleteOpBizRuleSet(billtype, BACK_WRITE_OFF_OP);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey=e.getOperateKey();
        // Only the addsnapshot and checksnapshot operations are handled; other keys are ignored.
        switch (operateKey){
            case "addsnapshot":
                addSnapshot(e);
                break;
            case "checksnapshot":
                checkSnapshot();
                break;
            default:
        }
    }

    /**
     * Opens the msmod_wf_sp list filtered to snapshots whose verifybillid is among the selected
     * bill pks and whose verifyform number equals the bill type.
     */
    private void checkSnapshot() {
        String billType = getBillType();
        List<Object> ids=new ArrayList<>(16);
        List<DynamicObject> selectedBill = getSelectedBill(billType);
        for (DynamicObject bill:selectedBill){
            ids.add(bill.getPkValue());
        }
        QFilter dataFilter = new QFilter("verifybillid","in",ids).and("verifyform.number","=",billType);
        ListShowParameter baseDataListParam = PageShowHelper.getBaseDataListParam("msmod_wf_sp", dataFilter);
        this.getView().showForm(baseDataListParam);

    }

    /**
     * Runs the grouping actions in a new transaction. Each group gets its own snapshot context
     * built from its type config, and the snapshots are saved once per group.
     */
    private void addSnapshot(AfterDoOperationEventArgs e) {
        String billType = getBillType();

        List<DynamicObject> selectedBills = getSelectedBill(billType);
        if (selectedBills.isEmpty()) return;
        List<Object> billIds=new ArrayList<>(16);
        for (DynamicObject bill:selectedBills){
            billIds.add(bill.getPkValue());
        }
        String op = (String)this.getValue("writeoffop");
        WriteOffActionProcessor processor = WriteOffActionProcessor.build(getGroupActions());
        WriteOffExecuteContext context =WriteOffExecuteContext.createFlow(billType,billIds,op);

        TXHandle tx = TX.requiresNew();
        Throwable throwable = null;
        try {
            processor.doProcess(context);
        }catch (Throwable ex) {
            throwable = ex;
            throw ex;
        }finally {
            // If the close fails after an error, that failure is added to the original error as
            // suppressed instead of replacing it.
            if (tx != null)
            {
                if (throwable != null) {
                    try {
                        tx.close();
                    } catch (Throwable t) {
                        throwable.addSuppressed(t);
                    }
                }
                else tx.close();
            }
        }
        List<WriteOffObjectBase> addObjs=new ArrayList<>();

        List<WriteOffMatchGroup> matchGroups = context.getMatchGroups();
        for (WriteOffMatchGroup group:matchGroups){
            List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
            WFSnapshotContext wfSnapshotContext=new WFSnapshotContext(group.getTypeConfig());
            for (WriteOffObject woObject:writeOffObjects){
                WriteOffObjectBase writeOffObjectBase = woObject.getWriteOffObjectBase();
                // The snapshot write-off number is half the current number at 8 decimals. A
                // current value of 3 gives 1.50000000. With HALF_DOWN, 0.00000001 halves to
                // 0.000000005, which rounds to 0.00000000.
                writeOffObjectBase.setWriteOffNumber(writeOffObjectBase.getCurWriteOffNumber().divide(BigDecimal.valueOf(2L), 8, RoundingMode.HALF_DOWN));
                addObjs.add(writeOffObjectBase);
                wfSnapshotContext.addSnapShot(writeOffObjectBase);
            }
            wfSnapshotContext.saveWfSnapShoot();

        }
        // The success message is built from every object that was snapshotted, across all groups.
        getView().showSuccessNotification(FormLang.addSnapshotSucess(addObjs));




    }

    /**
     * Maps the selected grid row indexes to bill records of the given bill type.
     */
    private List<DynamicObject> getSelectedBill(String billtype) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRY_BILL_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        return getBill(billtype,selectRows);
    }

    /**
     * Reads billno from each given row and loads the bill type's records with those numbers
     * through the cache. An empty selection returns an empty list without a query. A query with no
     * results throws billNotExist. The order follows the returned map, not the selection, and
     * records sharing a bill number all come back.
     */
    private List<DynamicObject> getBill(String billtype,int ... indexes) {
        IDataModel model = this.getModel();
        List<String> billNos=new ArrayList<>(indexes.length);
        for (int i:indexes){
            billNos.add((String) model.getValue(BILLNO,i));
        }
        if (billNos.isEmpty()) return new ArrayList<>();
        QFilter filter = new QFilter(BILLNO, "in", billNos);
        Map<Object, DynamicObject> querybills = BusinessDataServiceHelper.loadFromCache(billtype, filter.toArray());
        if (querybills==null||querybills.isEmpty()) throw new KDBizException(FormLang.billNotExist());

        List<DynamicObject> bills=new ArrayList<>(querybills.size());
        for (DynamicObject bill:querybills.values()){
            bills.add(bill);
        }
        return bills;
    }

    /**
     * Gives the number of the selected bill type record, or null when none is chosen.
     */
    private String getBillType() {
        DynamicObject billType =(DynamicObject)this.getValue(BILL_TYPE);
        return billType!=null? billType.getString("number"):null;
    }

}
