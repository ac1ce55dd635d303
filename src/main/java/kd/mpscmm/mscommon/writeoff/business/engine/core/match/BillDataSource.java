/*
 * Queries bill rows for an entity, selecting the fields that the field-info manager builds for
 * that entity and entry key. The single-filter overload converts its filter to an array and
 * delegates to the array overload, so both return the same shape of rows.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;

public class BillDataSource {

	private BillFieldInfoManager fieldInfos = null;

	public BillDataSource(BillFieldInfoManager fieldInfos) {
		this.fieldInfos = fieldInfos;
	}

	public DynamicObjectCollection queryBillData(String entity, String entryKey, QFilter filter) {
		return queryBillData(entity, entryKey, filter.toArray());
	}

	public DynamicObjectCollection queryBillData(String entity, String entryKey, QFilter[] filter) {
		return QueryServiceHelper.query(entity, fieldInfos.buildSelectField(entity, entryKey), filter);
	}

}
