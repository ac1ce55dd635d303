/*
 * Backs the edit form of a write-off matching rule. The rule has a parent entry of match
 * relations, each choosing a source and a target bill type, and a child entry of condition rows
 * that pair a source field with a target field. The source and target bill pickers are limited to
 * the bills allowed by the chosen write-off type. Clicking a field cell opens a field-tree picker
 * whose choices leave out fields that are already used, multilingual text fields and, where the
 * other side is set, fields of a different type. The result comes back through closedCallBack and
 * is written into the current child row. Changing a bill type clears the dependent child-row
 * fields and removes rows left with neither side set.
 */
package kd.mpscmm.mscommon.writeoff.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.PageShowHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.PresetHelper;
import kd.mpscmm.mscommon.writeoff.common.util.ColsTreeUtil;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

/**
 * @desc  核销规则-匹配关系分录插件
 */
public class MatchRuleEditPlugin extends AbstractWfTypeBaseDataPlugin {

    @Override
    public void registerListener(EventObject e){
        // Field-name cells are read-only text edits that open a picker on click, so they need
        // click listeners. The two bill-type fields need F7 listeners so that beforeF7Select can
        // narrow their lists.
        super.registerListener(e);
        this.addClickListeners("srcbillfieldname", "targetbillfieldname");
        FormUtils.addF7Listener(this, "srcbilltype", "targetbilltype");
        this.addItemClickListeners("advcontoolbarap11", "advcontoolbarap1");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

        // Runs after the parent has set up the new data, so the preset flag read inside is already
        // in the model.
        initEntryOpBtnEnable();
    }

    public void beforeItemClick(BeforeItemClickEvent evt){
        // Delete buttons on both entry toolbars pass through a preset check, which receives the
        // event and can veto the deletion for rows whose preset flag is set.
        String key = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if("deleteentry_a".equals(key)){
            // Child condition rows are checked against their own flag, mseispreset.
            PresetHelper.presetEntryRowDeleteCheck(view, model,  evt, "matchcditsubentry", "mseispreset");
        }else if("deleteentry_p".equals(key)){
            // Plugin-entry rows are checked against mpeispreset.
            PresetHelper.presetEntryRowDeleteCheck(view, model,  evt, "matchpluginentry", "mpeispreset");
        }
    }

    @Override
    protected String presetKey(){
        return "ispreset";
    }

    /**
     * 初始化分录按钮是否可用
     */
    private void initEntryOpBtnEnable(){
        IDataModel model = this.getModel();
        // The cast unboxes the flag, so the field has to hold a non-null Boolean.
        boolean isPreSet = (Boolean)model.getValue("ispreset");
        // Only a preset rule locks the buttons. When the flag is false, the buttons keep their
        // default state.
        if(isPreSet){
            setEntryOpBtnEnable(false);
        }
    }

    /**
     * 设置主界面分录的操作按钮是否可用
     * @param isEnable 是否可用
     */
    private void setEntryOpBtnEnable(boolean isEnable){
        IFormView view = this.getView();
        // Both the parent-entry and the child-entry add and delete buttons are switched together.
        view.setEnable(isEnable, "newentry", "deleteentry", "newentry_a", "deleteentry_a");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String proName = e.getProperty().getName();
        // Only the two bill-type fields get a custom filter. Any other F7 opens unchanged.
        switch (proName){
            case "srcbilltype":
            case "targetbilltype":{
                beforeBillType(e, model, view);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 选择源单据和目标单据前的设置
     * @param e  事件
     * @param model 模型
     * @param view 界面
     */
    private void beforeBillType(BeforeF7SelectEvent e, IDataModel model, IFormView view) {
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        //先获取对应的核销类别对象
        final DynamicObject writeOffType = (DynamicObject) model.getValue("writeofftype");
        // Without a write-off type there are no allowed bills to filter by, so the lookup is
        // cancelled with a tip instead of showing every bill.
        if (writeOffType == null) {
            view.showTipNotification(ResManager.loadKDString("请先录入核销类别。",
                "MatchRuleEditPluginWFTypeInputErr", "mpscmm-mscommon-writeoff"));
            e.setCancel(true);
            return;
        }
        // The ids come from the write-off type through the inherited helper. The list then shows
        // only rows whose id is in that set.
        List<Object> ids = getWriteOffTypeBillAlias();

        //设置过滤条件
        final QFilter wfBillQFilter = new QFilter("id", "in", ids);
        showParameter.getListFilterParameter().setFilter(wfBillQFilter);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change is read. Its row index says which row the handlers should work on.
        ChangeData changeSet = e.getChangeSet()[0];
        Object oldValue = changeSet.getOldValue();
        int rowIndex = changeSet.getRowIndex();
        IDataModel model = this.getModel();

        switch (proName){
            case "srcbilltype":{
                // A source change needs only the old value and the parent row, because every child
                // row's source fields are cleared anyway.
                srcBillTypeChanged(model, (DynamicObject) oldValue, rowIndex);
                break;
            }
            case "targetbilltype":{
                // The new value is passed because the kept primary-key rows get a label that
                // depends on the new target bill.
                targetBillTypeChanged(model,(DynamicObject)oldValue, (DynamicObject)changeSet.getNewValue(), rowIndex);
                break;
            }
            //源单单据字段修改
            case "srcbillfieldname":{
                billFieldNameChanged("srcbillfieldname", rowIndex);
                break;
            }
            //目标单单据字段修改
            case "targetbillfieldname":{
                billFieldNameChanged("targetbillfieldname", rowIndex);
                break;
            }
            default:
                break;
        }

    }

    /**
     * 源单据或目标单据字段发生了修改
     * @param billTypeKey 源单据或目标单据
     * @param rowIndex 所在分录的行
     */
    private void billFieldNameChanged(String billTypeKey, int rowIndex) {
        Object value = getModel().getValue(billTypeKey, rowIndex);
        // A non-empty name means a field was picked, and its key was already set by the picker
        // callback. Only a cleared name has to clear its key as well.
        if(StringUtils.isNotEmpty((String)value)){
            return;
        }
        // Keeps name and key consistent on the same side. Clearing srcbillfieldname blanks
        // srcbillfieldkey, and the target side blanks targetbillfieldkey.
        if ("srcbillfieldname".equals(billTypeKey)){
            getModel().setValue("srcbillfieldkey", "", rowIndex);
        }else{
            getModel().setValue("targetbillfieldkey", "", rowIndex);
        }
    }

    /**
     * 目标单据类型发送了修改
     * @param model 模型
     * @param oldValue 修改前的值
     * @param newValue 修改后的值
     * @param index 所在分录的行
     */
    private void targetBillTypeChanged(IDataModel model, DynamicObject oldValue, DynamicObject newValue, int index){
        //先清空子分录相关的数据
        int subRowCount = model.getEntryRowCount("matchcditsubentry");
        // With no child rows there is nothing to clear or delete.
        if(subRowCount == 0){
            return;
        }
        // Rows to delete are only recorded here and removed in one batch after the loop. Deleting
        // inside the loop would shift the indexes of the rows still to be visited.
        List<Integer> deleteRows  = new ArrayList<>(16);
        //遍历子分录信息
        for(int i = 0; i < subRowCount; i++){
            //目标字段为主键及分录主键时保留，按目标单据重设名称
            if ("id,entryid".equals(getModel().getValue("targetbillfieldkey", i))){
                //成本记录子实体使用业务主键及分录业务主键的名称
                if(newValue != null && "cal_costrecord_subentity".equals(newValue.getString("wfbill.number"))){
                    // When the new target is cal_costrecord_subentity, the fixed key pair keeps
                    // its value but is shown with the business id and business entry id label.
                    getModel().setValue("targetbillfieldname", NounLang.bizIdAndBizEntryId(), i);
                }else{
                    getModel().setValue("targetbillfieldname", NounLang.idAndEntryId(), i);
                }
            }
            //清空目标单据字段，源单据字段也为空时删除所在行
            else{
                //清空目标单据字段名称和KEY
                getModel().setValue("targetbillfieldname", "", i);
                // Any other target field can't be trusted on the new bill type, so both its name
                // and its key are blanked.
                getModel().setValue("targetbillfieldkey", "", i);
                String srcFieldName = (String)model.getValue("srcbillfieldname", i);
                String srcFieldKey = (String)model.getValue("srcbillfieldkey", i);
                // A row is dropped only if the source side is empty too. For example, rows 0 and 2
                // with no source field and row 1 with one give the array {0, 2}, and row 1 stays
                // with an empty target.
                if(StringUtils.isEmpty(srcFieldName) && StringUtils.isEmpty(srcFieldKey)){
                    deleteRows.add(i);
                }
            }
        }
        int deleteRowSize = deleteRows.size();
        if(deleteRowSize == 0){
            return;
        }
        //删除子分录行
        int[] deleteRowArr = new int[deleteRowSize];
        for(int i = 0; i < deleteRowSize; i++){
            deleteRowArr[i] = deleteRows.get(i);
        }
        // All collected rows are removed in one call, then the grid is refreshed to show the edits
        // and deletions.
        model.deleteEntryRows("matchcditsubentry", deleteRowArr);
        getView().updateView("matchcditsubentry");

    }

    /**
     * 源单据类型发生了修改
     * @param model 模型
     * @param oldValue 修改前的值
     * @param index 所在分录的行
     */
    private void srcBillTypeChanged(IDataModel model, DynamicObject oldValue, int index){
        //先清空子分录相关的数据
        DynamicObject entryRowEntity = model.getEntryRowEntity("matchrelateentry", index);
        // The row count comes from the child collection of the changed parent row, not from the
        // entry count the model reports.
        int subRowCount = entryRowEntity.getDynamicObjectCollection("matchcditsubentry").size();
        if(subRowCount == 0){
            return;
        }
        List<Integer> deleteRows  = new ArrayList<>(16);
        //遍历子分录信息
        for(int i = 0; i < subRowCount; i++){
            //清空源单据字段信息
            getModel().setValue("srcbillfieldname", "", i);
            getModel().setValue("srcbillfieldkey", "", i);
            getModel().setValue("comparison", "", i);
            //若源单据字段和目标单据字段都为空，则把所在行删除
            String targetFieldName = (String)model.getValue("targetbillfieldname", i);
            String targetFieldKey = (String)model.getValue("targetbillfieldkey", i);
            // Rows whose target side is also empty are queued. For example, of three rows where
            // only row 1 has a target field, rows 0 and 2 are deleted.
            if(StringUtils.isEmpty(targetFieldName) && StringUtils.isEmpty(targetFieldKey)){
                deleteRows.add(i);
            }
        }
        int deleteRowSize = deleteRows.size();
        if(deleteRowSize == 0){
            return;
        }
        //删除子分录行
        int[] deleteRowArr = new int[deleteRowSize];
        for(int i = 0; i < deleteRowSize; i++){
            deleteRowArr[i] = deleteRows.get(i);
        }
        // The queued indexes are deleted together after the loop, so positions don't shift while
        // the rows are being scanned.
        model.deleteEntryRows("matchcditsubentry", deleteRowArr);
        getView().updateView("matchcditsubentry");
    }

    /**
     * 清空核销类别相关的描述及分录数据
     */
    @Override
    protected void clearWriteOffType(){
        // The description is reset and refreshed explicitly, then both entries are emptied, so no
        // match relation survives a change of write-off type.
        getModel().setValue("description", null);
        getView().updateView("description");
        getModel().deleteEntryData("matchrelateentry");
        getModel().deleteEntryData("matchcditsubentry");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String operateKey = FormUtils.getOpKey(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (operateKey){
            //匹配关系分录“新增”，其子分录信息要检查是否已选择源单据和目标单据
            case "newentry_a":{
                // Adding a child condition row is blocked until the focused match relation has
                // both bill types set.
                checkBeforeNewSubE(args, model, view);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 匹配关系子分录新增前检查
     * @param args 操作事件
     * @param model 模型
     * @param view 界面
     */
    private void checkBeforeNewSubE(BeforeDoOperationEventArgs args, IDataModel model, IFormView view){
        EntryGrid matchRelateGrid = getControl("matchrelateentry");
        // The check uses the focused row of the parent grid, the row the new child row would
        // belong to.
        int pFocusIndex = matchRelateGrid.getEntryState().getFocusRow();
        Object srcBillType = model.getValue("srcbilltype",pFocusIndex);
        Object targetBillType = model.getValue("targetbilltype",pFocusIndex);
        // The three branches cover every missing combination, each with its own tip. The operation
        // goes ahead only when both bill types are present.
        if(srcBillType == null && targetBillType != null){
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据。",
                "MatchRuleEditPluginSrcBillNotInput", "mpscmm-mscommon-writeoff"));
            args.setCancel(true);
        }else if(srcBillType == null && targetBillType == null){
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据和目标单据。",
                "MatchRuleEditPluginSTBillNotInput", "mpscmm-mscommon-writeoff"));
            args.setCancel(true);
        }else if(srcBillType != null && targetBillType == null){
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的目标单据。",
                "MatchRuleEditPluginTargetBillNotInput", "mpscmm-mscommon-writeoff"));
            args.setCancel(true);
        }
    }

    @Override
    public void click(EventObject e){
        super.click(e);
        Object source = e.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only text-edit cells react. Any other clicked control is ignored.
        if(source instanceof TextEdit){
            TextEdit textEdit = (TextEdit) source;
            String fieldNameKey = textEdit.getFieldKey();
            // The parent row and the child row are both read from the current selection, so the
            // picker result can later be written to the cell that was clicked.
            int parentIndex = model.getEntryCurrentRowIndex("matchrelateentry");
            //当前分录的子分录行
            int currSubIndex = textEdit.getModel().getEntryCurrentRowIndex("matchcditsubentry");
            switch (fieldNameKey){
                case "srcbillfieldname":{
                    clickSBillFieldName(model, view, fieldNameKey, parentIndex, currSubIndex);
                    break;
                }
                case "targetbillfieldname":{
                    clickTBillFieldName(model, view, fieldNameKey, parentIndex, currSubIndex);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * 目标单据字段修改
     * @param model 模型
     * @param view 界面
     * @param fieldNameKey 标识
     * @param parentIndex 分录
     * @param currSubIndex 子分录
     */
    private void clickTBillFieldName(IDataModel model, IFormView view, String fieldNameKey, int parentIndex,
                                     int currSubIndex){
        DynamicObject targetBillType = (DynamicObject)model.getValue("targetbilltype", parentIndex);
        if(targetBillType == null){
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的目标单据。",
                "MatchRuleEditPluginTargetBillNotInput", "mpscmm-mscommon-writeoff"));
            return;
        }
        // The source field already chosen on this child row decides which target field types the
        // picker may offer.
        String srcFieldKey = (String) getModel().getValue("srcbillfieldkey", currSubIndex);
        IDataEntityProperty property = null;
        //查看源单据类型，有值则取所选源单据字段的属性
        DynamicObject srcBillType = (DynamicObject)model.getValue("srcbilltype", parentIndex);
        if(srcBillType != null){
            DynamicObject srcBill = srcBillType.getDynamicObject("wfbill");
            // Looks up the metadata property for the source key in the source bill's entity type.
            // A key that resolves to nothing leaves property null, and then no type filter is
            // applied.
            String srcPropKey = DynamicObjectUtil.getLastKey(srcFieldKey);
            property = MetadataServiceHelper
                .getDataEntityType(srcBill.getString("number")).findProperty(srcPropKey);
        }
        DynamicObjectCollection matchCditSubEntry = getModel().getEntryEntity("matchcditsubentry");
        //已选择字段，需排除
         List<String> filterFields = new ArrayList<>();
        // Target keys already used on any child row of this relation are excluded, so a target
        // field can't be paired twice.
        for (DynamicObject entry : matchCditSubEntry) {
            String fieldKey = entry.getString("targetbillfieldkey");
            filterFields.add(fieldKey);
        }

        // The key is split on dots, so a key such as "entryentity.id" gives the segments
        // "entryentity" and "id".
        final List<String> fields = Arrays.asList(srcFieldKey.split("\\."));
        if(null != property){
            //源单据为主键或者分录行，不需要过滤条件
            if(fields.contains("id") || fields.contains("seq")) {
                clickFieldName(targetBillType, fieldNameKey, currSubIndex, filterFields);
            } else {
                if(property instanceof MuliLangTextProp){
                    // A multilingual text source is narrowed to plain text. Multilingual fields
                    // are excluded from the picker anyway, so matching on that type would leave
                    // nothing to offer.
                    property = new TextProp();
                    clickFieldName(targetBillType, fieldNameKey, currSubIndex, filterFields, property);
                }else if(property instanceof IntegerProp){
                    // Integer sources are matched through a new IntegerProp instead of the
                    // looked-up instance.
                    property = new IntegerProp();
                    clickFieldName(targetBillType, fieldNameKey, currSubIndex, filterFields, property);
                }else{
                    clickFieldName(targetBillType, fieldNameKey, currSubIndex, filterFields, property);
                }
            }
        }else{
            clickFieldName(targetBillType, fieldNameKey, currSubIndex, filterFields);
        }
    }

    /**
     * 源单据字段修改
     * @param model 模型
     * @param view 界面
     * @param fieldNameKey 标识
     * @param parentIndex 分录
     * @param currSubIndex 子分录
     */
    private void clickSBillFieldName(IDataModel model, IFormView view, String fieldNameKey, int parentIndex,
                                     int currSubIndex){
        // The source picker needs the source bill type of the focused parent row. Without it a tip
        // is shown and no picker opens.
        DynamicObject srcBillType = (DynamicObject)model.getValue("srcbilltype", parentIndex);
        if(srcBillType== null){
            view.showTipNotification(ResManager.loadKDString("请先选择匹配关系分录的源单据。",
                "MatchRuleEditPluginSrcBillNotInput", "mpscmm-mscommon-writeoff"));
            return;
        }
        DynamicObjectCollection matchCditSubEntry = getModel().getEntryEntity("matchcditsubentry");
        //已选择字段，需排除
         List<String> filterFields = new ArrayList<>();
        // Source keys already paired on any child row are excluded from the choices.
        for (DynamicObject entry : matchCditSubEntry) {
            String fieldKey = entry.getString("srcbillfieldkey");
            filterFields.add(fieldKey);
        }
        IDataEntityProperty property = null;
        //查看目标单据类型，有值则取所选目标单据字段的属性
        DynamicObject tagBillType = (DynamicObject)model.getValue("targetbilltype", parentIndex);
        String tagFieldKey = (String) getModel().getValue("targetbillfieldkey", currSubIndex);
        // When a target field is already chosen, its property restricts the source choices to the
        // same type. Unlike the target side, the property is passed through as looked up.
        if(tagBillType != null){
            DynamicObject targetBill = tagBillType.getDynamicObject("wfbill");
            String targetPropKey = DynamicObjectUtil.getLastKey(tagFieldKey);
            property = MetadataServiceHelper
                .getDataEntityType(targetBill.getString("number")).findProperty(targetPropKey);
        }
        // As on the target side, a key segment of "id" or "seq" lifts the type restriction.
        final List<String> fields = Arrays.asList(tagFieldKey.split("\\."));
        if(null != property){
            //目标单据为分录行或者主键，不按字段类型过滤
            if(fields.contains("id") || fields.contains("seq")) {
                clickFieldName(srcBillType, fieldNameKey, currSubIndex, filterFields);
            } else {
                clickFieldName(srcBillType, fieldNameKey, currSubIndex, filterFields, property);
            }
        }else{
            clickFieldName(srcBillType, fieldNameKey, currSubIndex, filterFields);
        }
    }

    /**
     * 打开单据字段选择界面
     * @param billType 单据类型
     * @param fieldName 字段标识
     * @param currSubIndex 子分录
     * @param filterFields 排除字段
     * @param properties 指定字段
     */
    private void clickFieldName(DynamicObject billType, String fieldName, int currSubIndex,
                                List<String> filterFields, IDataEntityProperty... properties){
        // Does nothing when no bill type is given.
        if(billType== null){
            return;
        }
        // The bill entity number selects both the metadata to scan and the tree the picker shows.
        String billEntity = billType.getDynamicObject("wfbill").getString("number");
        //查询实体元数据
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
        //遍历对应的字段，找到所有多语言文本字段，并存到排除字段列表中
        for (IDataEntityProperty prop : dataEntityType.getAllFields().values()) {
            //支持多语言的文本
            if (prop instanceof MuliLangTextProp) {
                IDataEntityType parent = prop.getParent();
                //主表字段
                if (billEntity.equals(parent.getName())) {
                    // Header fields are excluded by their plain name. A field on another entity
                    // gets a parent prefix, for example "entryentity.remark".
                    filterFields.add(prop.getName());
                } else {
                    filterFields.add(parent.getName() + "." + prop.getName());
                }
            }
        }
        // The field key goes along as the picker's identifier together with the child row index.
        // closedCallBack tells the two pickers apart by action id, and the trailing properties
        // carry the type restriction.
        PageShowHelper.showSubEColsTree3Page(this, billEntity, null, fieldName, currSubIndex, filterFields, properties);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        String key = e.getActionId();
        // The action id names the cell that opened the picker, and it is paired here with the key
        // field to fill.
        switch (key){
            case "srcbillfieldname":{
                callBackFieldName(e, key, "srcbillfieldkey");
                break;
            }
            case "targetbillfieldname":{
                callBackFieldName(e, key, "targetbillfieldkey");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 解析回调的值
     * @param e 关闭事件
     * @param fieldName 字段Name-标识
     * @param fieldKey 字段Key-标识
     */
    private void callBackFieldName(ClosedCallBackEvent e, String fieldName, String fieldKey){
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        // A cancelled or empty selection leaves the row unchanged.
        if(data == null ||  data.isEmpty()){
            return;
        }

        // Only the first selected node is used. Its "text" becomes the field name and its "id" the
        // field key.
        JSONObject dataJson = JSONObject.parseObject(data.get(0).toString());
        String subIndex = getPageCache().get("subindex");
        // The child row comes from the "subindex" entry of the page cache, which must hold an
        // integer string before the picker closes, or parseInt throws.
        int currSubIndex = Integer.parseInt(subIndex);
        handleValues(dataJson,fieldName ,fieldKey, currSubIndex);
    }

    /**
     * 处理选中回调的值
     * @param dataJson 数据
     * @param fieldName 字段Name-标识
     * @param fieldKey 字段Key-标识
     * @param currSubIndex 子分录行
     */
    private void handleValues(JSONObject dataJson,String fieldName, String fieldKey ,int currSubIndex){
        IDataModel model = this.getModel();
        int parentIndex = model.getEntryCurrentRowIndex("matchrelateentry");
        // Works on the current parent row and one of its child rows as entity objects. The writes
        // go straight to those objects rather than through the model's setValue, and the grid is
        // refreshed at the end.
        DynamicObject parentDy = model.getEntryEntity("matchrelateentry").get(parentIndex);
        DynamicObject subDy =
            parentDy.getDynamicObjectCollection("matchcditsubentry").get(currSubIndex);
        subDy.set(fieldName,dataJson.get("text"));
        subDy.set(fieldKey,dataJson.get("id"));
        // Each new pick resets the comparison operator to equality.
        subDy.set("comparison", "=");
        //若源单据字段是长文本，目标单据字段自动赋值
        if("srcbillfieldkey".equals(fieldKey)){
            // A source field that is large text in the source bill's metadata is matched only
            // through the target's primary key and entry key. The pair "id,entryid" is filled in,
            // and emptyequal is forced off.
            if(fieldIsLargeText(parentDy.getDynamicObject("srcbilltype").getString("wfbill.number"),
                dataJson.get("id"))){

                //成本记录子实体使用业务主键及分录业务主键的名称
                DynamicObject target = parentDy.getDynamicObject("targetbilltype");
                // As in targetBillTypeChanged, a cal_costrecord_subentity target gets the business
                // id label instead of the plain id label.
                if(target != null && "cal_costrecord_subentity".equals(target.getString("wfbill.number"))){
                    subDy.set("targetbillfieldname", NounLang.bizIdAndBizEntryId());
                }else{
                    subDy.set("targetbillfieldname", NounLang.idAndEntryId());
                }

                subDy.set("emptyequal", Boolean.FALSE);
                subDy.set("targetbillfieldkey", "id,entryid");
            }else{
                // If a large-text source gets replaced by an ordinary field, the automatically set
                // key pair no longer fits, so the target name and key are cleared.
                if("id,entryid".equals(getModel().getValue("targetbillfieldkey", currSubIndex))){
                    subDy.set("targetbillfieldkey", "");
                    subDy.set("targetbillfieldname","");
                }
            }
        }
        getView().updateView("matchcditsubentry");
    }

    /**
     * 字段是否为长文本
     * @param entity 实体
     * @param fieldKey 字段标识
     * @return 是否长文本字段
     */
    private boolean fieldIsLargeText(String entity, Object fieldKey){
        // Only the last segment of the key, as returned by DynamicObjectUtil.getLastKey, is looked
        // up. A property that isn't found gives false.
        String propKey = DynamicObjectUtil.getLastKey(fieldKey.toString());
        return MetadataServiceHelper
                .getDataEntityType(entity).findProperty(propKey) instanceof LargeTextProp;
    }

    @Override
    protected boolean notPopWriteOffChange(DynamicObject oldValue, DynamicObject newValue) {
        // The decision is handed to CommonUtils.judgeWfBillIsSame, comparing the old and new
        // write-off type objects.
        return CommonUtils.judgeWfBillIsSame(oldValue,newValue);
    }


}
