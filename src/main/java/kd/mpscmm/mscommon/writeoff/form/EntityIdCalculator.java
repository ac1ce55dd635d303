/*
 * Collects the primary-key values of each aliased entry and sub-entry in a set of records of one
 * main entity, keyed by entry name. handleIdInfo walks every entity of the type, skipping link
 * entries and those with no alias, and passes each EntryType to handle. handle runs one query per
 * entry and caches the result in idInfos. The same map is returned, so repeated calls reuse the
 * cached lists.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 按分录收集目标数据中各分录的ID信息
 */
class EntityIdCalculator {

	/**
	 * Maps entry name to its list of entry IDs; handle fills it and handleIdInfo returns it.
	 */
	private Map<String, List<Object>> idInfos = new HashMap<>(16);
	private MainEntityType entityType;
	private List<Object> targetObjIds;

	/**
	 * @param entityType 目标追溯实体
	 * @param targetObjIds 目标数据ID
	 */
	public EntityIdCalculator(MainEntityType entityType, List<Object> targetObjIds) {
		this.entityType = entityType;
		this.targetObjIds = targetObjIds;
	}
	
	public Map<String, List<Object>> handleIdInfo() {
		// 处理分录关联关系
		Map<String, EntityType> entities = entityType.getAllEntities();
		for (EntityType entryEntityType : entities.values()) {
			if (entryEntityType instanceof LinkEntryType) {
				// 不处理连接分录
				continue;
			}
			if (entryEntityType.getAlias() == null) {
				// 没有配置的实体跳过
				continue;
			}
			if (entryEntityType instanceof EntryType) {
				this.handle((EntryType) entryEntityType);
			}
		}
		return this.idInfos;
	}
	
	/**
	 * 查询并缓存该分录在目标数据中的ID；已处理或未配置别名时直接返回
	 */
	private List<Object> handle(EntryType entryType) {
		String name = entryType.getName();
		ISimpleProperty entryPkProp = entryType.getPrimaryKey();
		// A cached list means this entry was already queried, so it is returned without a new
		// query.
		List<Object> idList = this.idInfos.get(name);
		if (idList != null) {
			return idList;
		}
		if (StringUtils.isEmpty(entryType.getAlias())) {
			return idList;
		}
		// 子分录的主键需带上父分录名
		String entryIdKey = null;
		if (entryType instanceof SubEntryType) {
			// Sub-entries are addressed through their parent as parent name, sub-entry name and
			// key name joined by dots; a plain entry uses only entry name and key name.
			entryIdKey = entryType.getParent().getName() + "." + entryType.getName() + "." + entryPkProp.getName();
		} else {
			entryIdKey = entryType.getName() + "." + entryPkProp.getName();
		}
		DynamicObjectCollection ids = QueryServiceHelper.query(entityType.getName(),
				entryIdKey,
				new QFilter(entityType.getPrimaryKey().getName(), "in", targetObjIds).toArray());
		idList = new ArrayList<>(ids.size());
		for (DynamicObject idObj : ids) {
			idList.add(idObj.get(entryIdKey));
		}
		this.idInfos.put(name, idList);
		return idList;
	}
}
