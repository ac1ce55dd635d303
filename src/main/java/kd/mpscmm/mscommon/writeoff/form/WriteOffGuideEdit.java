/*
 * Drives a settings page that lists write-off types (msmod_writeofftype), each with a card
 * sub-entry holding the records tied to it: schemes, match rules, rewrite rules, share rules,
 * scheme sets and record field groups. loadData is the hub. It clears the grid, loads the filtered
 * types, fetches each related entity once for all type ids, and appends one card per record.
 * Search, the refresh operation and the batch delete/enable/disable path all reload through click
 * and then loadData. Adding a record goes through a modal combo picker whose close callback opens
 * the chosen entity's new form for the current type.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

/**
 * 方案设置编辑页
 */
public class WriteOffGuideEdit extends AbstractWfFormPlugin implements RowClickEventListener, SearchClickListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		CardEntry cardEntry = this.getControl("subentryentity");
		cardEntry.addRowClickListener(this);
		// The filter container is set up here and again in afterCreateNewData.
		this.initContainer();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initContainer();
		// The first load shows only enabled write-off types.
		this.loadData(new QFilter("enable", "=", Boolean.TRUE).toArray());
	}
	
	private void initContainer() {
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		filterContainer.setTitle(MetadataServiceHelper.getDataEntityType("msmod_writeofftype").getDisplayName());
		// Binds the filter panel to the write-off type entity, so its conditions are QFilters on
		// msmod_writeofftype that loadData can pass straight through.
		filterContainer.setBillFormId("msmod_writeofftype");
		filterContainer.addSearchClickListener(this);
		
	}
	
	@Override
	public void click(SearchClickEvent e) {
		List<QFilter> filters = new ArrayList<>(16);
		filters.addAll(e.getFilterParameter().getQFilters());
		filters.addAll(e.getFastQFilters());
		// Scheme filters and fast filters are merged. When both are empty, the query falls back to
		// enable = true, so an empty search never lists disabled types.
		if (filters.isEmpty()) {
			this.loadData(new QFilter("enable", "=", Boolean.TRUE).toArray());
		} else {
			this.loadData(filters.toArray(new QFilter[filters.size()]));
		}
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		switch (args.getOperateKey()) {
			case "newwftype" :
				this.newWriteOffType();
				break;
			case "addbasedata" :
				this.newBaseData();
				break;
			case "deletebasedata" :
				this.doBaseDataOP("delete");
				break;
			case "enablebasedata" :
				this.doBaseDataOP("enable");
				break;
			case "disablebasedata" :
				this.doBaseDataOP("disable");
				break;
			case "refresh" :
				this.refresh();
				break;
			default :
				break;
		}
		
	}
	
	private void newWriteOffType() {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("msmod_writeofftype");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.ADDNEW);
		this.getView().showForm(showParameter);
	}
	
	private void newBaseData() {
		// Each carddatatype value is an entity form id, because fillsubEntryDatas stores entity
		// names there. The item the user picks therefore names the form that closedCallBack opens.
		ComboProp prop = (ComboProp) this.getModel().getDataEntityType().findProperty("carddatatype");
		List<ValueMapItem> comboItems = prop.getComboItems();
		List<Map<String, Object>> combitems = new ArrayList<>(comboItems.size());
		for (ValueMapItem item : comboItems) {
			Map<String, Object> values = new HashMap<>(3);
			values.put("ImageKey", item.getImageKey());
			values.put("Name", item.getName().getLocaleValue());
			values.put("Value", item.getValue());
			combitems.add(values);
		}
		
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ide_comboitemsselect");
		showParameter.getCustomParams().put("comboProp", combitems);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// closedCallBack does not check this callback key, so it handles any non-empty return
		// data.
		showParameter.setCloseCallBack(new CloseCallBack(this, "newbasedata"));
		this.getView().showForm(showParameter);
		
	}
	
	/**
	 * 对所选卡片的配置资料执行操作（删除、启用、禁用）：按资料实体分别执行，提示操作结果后重新加载
	 */
	private void doBaseDataOP(String operateKey) {
		CardEntry cardEntry = this.getControl("subentryentity");
		int[] rows = cardEntry.getSelectRows();
		// With no cards selected, the method only shows a tip and stops, and no reload happens.
		if (rows.length == 0) {
			this.getView().showTipNotification(FormLang.plsSelectData());
			return;
		}
		// Selected cards are grouped by entity name, so each entity gets one executeOperate call
		// with all its ids. For example, two scheme cards and one match-rule card lead to two
		// calls. Failure messages are collected, and the success tip appears only when every call
		// succeeded.
		Map<String, List<Object>> entityToIds = new HashMap<>(16);
		for (int row : rows) {
			MapUtils.mapGetListValue(entityToIds, (String) this.getValue("carddatatype", row))
					.add(this.getValue("dataid", row));
		}
		List<String> errors = new ArrayList<>(16);
		for (Map.Entry<String, List<Object>> entry : entityToIds.entrySet()) {
			OperationResult result = OperationServiceHelper.executeOperate(operateKey, entry.getKey(),
					entry.getValue().toArray(), OperateOption.create());
			if (!result.isSuccess()) {
				errors.add(result.getMessage());
			}
		}
		if (errors.isEmpty()) {
			this.getView().showTipNotification(FormLang.operateSuccess());
		} else {
			this.getView().showMessage(String.join("\n", errors));
		}
		// The page reloads whether the calls succeeded or failed, so the cards show the records as
		// they now stand.
		this.refresh();
	}
	
	/**
	 * 按过滤面板的当前条件重新加载，同搜索
	 */
	private void refresh() {
		FilterContainer fc = this.getControl("filtercontainerap");
		// Rebuilds a search event from the panel's current filter parameter and fast filters, so a
		// refresh shows the same rows as the last search.
		this.click(new SearchClickEvent(fc, fc.getFilterParameter(), fc.getFastQFilters()));
	}
	
	public void loadData(QFilter[] wftypeFilter) {
		// Rows are cleared first. When no type matches, the method returns with the entry left
		// empty.
		this.getModel().deleteEntryData("wftypeentry");
		
		Map<Object, DynamicObject> writeOffTypes = BusinessDataServiceHelper
				.loadFromCache("msmod_writeofftype", wftypeFilter);
		if (writeOffTypes.isEmpty()) {
			return;
		}
		// The ids of the loaded types become the "in" condition for every related entity below.
		Set<Object> wfTypeIds = writeOffTypes.keySet();
		
		Map<Long, List<DynamicObject>> typeToSchemes = this.getTypeToDatas(wfTypeIds, "msmod_scheme", "writeofftype");
		
		Map<Long, List<DynamicObject>> typeToMatchRule = this.getTypeToDatas(wfTypeIds, "msmod_matchrule",
				"writeofftype");
		
		Map<Long, List<DynamicObject>> typeToRewrites = this.getTypeToDatas(wfTypeIds, "msmod_rewriterule",
				"writeofftype");
		
		Map<Long, List<DynamicObject>> typeToShareRules = this.getTypeToDatas(wfTypeIds, "msmod_sharerule",
				"writeofftype");
		
		Map<Long, List<DynamicObject>> typeToSchemeSet = this.getTypeToDatas(wfTypeIds, "msmod_schemeset",
				"writeofftype");
		// Record field groups point to their type through the field wftype, not writeofftype.
		Map<Long, List<DynamicObject>> typeToRecordGroup = this.getTypeToDatas(wfTypeIds, "msmod_recordfieldgroup",
				"wftype");
		
		// All type rows are created in one batch, and i walks them in the iteration order of the
		// loaded map.
		this.getModel().batchCreateNewEntryRow("wftypeentry", writeOffTypes.size());
		int i = 0;
		for (DynamicObject writeOffType : writeOffTypes.values()) {
			long wfTypeId = writeOffType.getLong("id");
			this.getModel().setValue("writeofftype", writeOffType, i);
			DynamicObjectCollection subEntries = (DynamicObjectCollection) this.getModel().getValue("subentryentity", i);
			// The collection is cleared before filling. Cards are then appended in a fixed order:
			// schemes, match rules, rewrite rules, share rules, scheme sets, record groups.
			subEntries.clear();
			this.fillsubEntryDatas(typeToSchemes, wfTypeId, subEntries);
			this.fillsubEntryDatas(typeToMatchRule, wfTypeId, subEntries);
			this.fillsubEntryDatas(typeToRewrites, wfTypeId, subEntries);
			this.fillsubEntryDatas(typeToShareRules, wfTypeId, subEntries);
			this.fillsubEntryDatas(typeToSchemeSet, wfTypeId, subEntries);
			this.fillsubEntryDatas(typeToRecordGroup, wfTypeId, subEntries);
			i++;
		}
		this.getView().updateView("wftypeentry");
		
	}
	
	/**
	 * Makes one cached load per entity, covering all the type ids, then groups the result by type.
	 */
	private Map<Long, List<DynamicObject>> getTypeToDatas(Collection<Object> writeTypeIds, String dataEntity,
			String writeOffKey) {
		Map<Object, DynamicObject> baseDatas = BusinessDataServiceHelper.loadFromCache(dataEntity,
				new QFilter(writeOffKey, "in", writeTypeIds).toArray());
		return this.sortBaseDataByWriteOffType(baseDatas, writeOffKey);
		
	}
	
	/**
	 * Records are keyed by the id of the type they reference. Records whose reference field is
	 * null are dropped, so they never appear as cards.
	 */
	private Map<Long, List<DynamicObject>> sortBaseDataByWriteOffType(Map<Object, DynamicObject> baseDatas,
			String writeOffKey) {
		Map<Long, List<DynamicObject>> typeToDatas = new HashMap<>(16);
		for (DynamicObject baseData : baseDatas.values()) {
			DynamicObject wfTypeObj = baseData.getDynamicObject(writeOffKey);
			if (wfTypeObj != null) {
				MapUtils.mapGetListValue(typeToDatas, wfTypeObj.getLong("id")).add(baseData);
			}
		}
		return typeToDatas;
		
	}
	
	private void fillsubEntryDatas(Map<Long, List<DynamicObject>> typeToDatas, long wfTypeId,
			DynamicObjectCollection subEntries) {
		// A type with no records of this entity gets no cards from it.
		List<DynamicObject> datas = typeToDatas.get(wfTypeId);
		if (datas != null) {
			for (DynamicObject data : datas) {
				String dataEntity = data.getDataEntityType().getName();
				DynamicObject addNew = subEntries.addNew();
				// carddatatype and dataid are what entryRowDoubleClick and doBaseDataOP read back.
				// The record itself goes into a field named after its own entity.
				addNew.set("carddatatype", dataEntity);
				addNew.set("dataid", data.getLong("id"));
				addNew.set(dataEntity, data);
			}
		}
		
	}
	
	/**
	 * Opens the record behind the double-clicked card in edit mode in a new main tab. The card's
	 * entity name is the form id, and dataid is the primary key.
	 */
	public void entryRowDoubleClick(RowClickEvent evt) {
		int row = evt.getRow();
		String entity = (String) this.getValue("carddatatype", row);
		Long dataId = (Long) this.getValue("dataid", row);
		
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId(entity);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setPkId(dataId);
		showParameter.setStatus(OperationStatus.EDIT);
		this.getView().showForm(showParameter);
		
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String returnData = (String) e.getReturnData();
		// An empty return, such as a cancelled picker, does nothing.
		if (StringUtils.isEmpty(returnData)) {
			return;
		}
		Map<String, Object> valByConditions = (Map<String, Object>) SerializationUtils
				.fromJsonString((String) e.getReturnData(), Map.class);
		// expression carries the chosen combo value, which is the form id of the entity to create.
		String entity = (String) valByConditions.get("expression");
		// The new record is tied to the type in the currently focused row. Nothing opens if that
		// row has no type.
		int i = this.getModel().getEntryCurrentRowIndex("wftypeentry");
		DynamicObject wfType = (DynamicObject) this.getModel().getValue("writeofftype", i);
		if (wfType == null) {
			return;
		}
		
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId(entity);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.ADDNEW);
		// The new form receives the type's primary key as the custom parameter wftypeid.
		showParameter.setCustomParam("wftypeid", wfType.getPkValue());
		this.getView().showForm(showParameter);
		
		super.closedCallBack(e);
		
	}
	
}
