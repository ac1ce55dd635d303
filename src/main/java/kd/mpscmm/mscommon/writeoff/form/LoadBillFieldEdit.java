/*
 * Form plugin for choosing value fields. Each row of entryentity names a field of the bill entity
 * chosen in billentity. Clicking reffield opens a modal combo-item picker that lists the
 * properties of the base data this field refers to. The picked expression comes back through
 * closedCallBack under the action ID selectRefField and is written into reffield on the current
 * row. getSelectFieldKey gives the parent class the billentity, entryentity, fieldname and
 * fieldkey keys.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.form.entity.FormSelectFieldKey;

import org.apache.commons.lang.StringUtils;

/**
 * 取值字段选择
 *
 */
public class LoadBillFieldEdit extends AbstractWfFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers clicks on reffield so that click below receives them.
		this.addClickListeners(new String[] {"reffield"});
	}
	
	@Override
	protected List<FormSelectFieldKey> getSelectFieldKey() {
		FormSelectFieldKey selectFieldKey = FormSelectFieldKey.build("billentity", "entryentity", "fieldname", "fieldkey");
		
		selectFieldKey.setBillAliasEntryKey(null);
		
		return Collections.singletonList(selectFieldKey);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		if ("reffield".equals(fieldKey)) {
			clickRefField();
		}
	}

	private void clickRefField() {
		IDataModel model = this.getModel();
		int index = model.getEntryCurrentRowIndex("entryentity");
		// fieldkey holds a dotted path, and only its last segment is looked up; for example,
		// entryentity.material gives material.
		String[] fieldKey = this.getStrValue("fieldkey", index).split("\\.");
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(((DynamicObject) this.getValue("billentity")).getString("number"));
		IDataEntityProperty property = entityType.findProperty(fieldKey[fieldKey.length - 1]);
		if (property instanceof BasedataProp) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId());
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			List<Map<String, Object>> combitems = new ArrayList<>(properties.size());
			for (IDataEntityProperty item : properties) {
				Map<String, Object> values = new HashMap<>(3);
				// Properties with no display name are left out, and so are collection properties.
				// The picker therefore lists only named single-valued fields as Name/Value pairs.
				if (item.getDisplayName() != null) {
					if (item instanceof DynamicCollectionProperty) {
						continue;
					}
					values.put("Name", item.getDisplayName().getLocaleValue());
					values.put("Value", item.getName());
					combitems.add(values);
				}
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ide_comboitemsselect");
			showParameter.getCustomParams().put("comboProp", combitems);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The picker is modal and reports back through closedCallBack with the action ID
			// selectRefField.
			showParameter.setCloseCallBack(new CloseCallBack(this, "selectRefField"));

			getView().showForm(showParameter);
		} else {
			// Any field that is not base data is rejected with this message key, including a field
			// that is not found, whose property is null.
			throw new KDBizException("plsSelectBaseDataProp");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		
		switch (e.getActionId()) {
			case "selectRefField":
				setRefFieldInfo(e);
				break;
			default:
				break;
		}
	}
	
	private void setRefFieldInfo(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		// Closing the picker without returning data leaves reffield as it was.
		if (returnData == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> results = (Map<String, String>) SerializationUtils.fromJsonString((String) returnData, Map.class);
		String expression = results.get("expression");
		// The row index is read again when the picker closes, so the value goes to whichever row
		// is current at that moment.
		int index = this.getModel().getEntryCurrentRowIndex("entryentity");
		// An empty or missing expression clears reffield instead of storing an empty string.
		if (StringUtils.isNotEmpty(expression)) {
			this.getModel().setValue("reffield", expression, index);
		} else {
			this.getModel().setValue("reffield", null, index);
		}
	}
	
}
