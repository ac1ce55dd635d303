/*
 * Static helpers that decide whether business-plan write-off is enabled for an accounting
 * organization, and that load the write-off record bills linked to given business bills.
 * Enablement comes from the inventory parameter data, read either by raw SQL or from the cached
 * im_invdbparam entity. In both cases organization id 0 acts as a global switch that turns the
 * feature on for every organization. loadWfRecord picks one of three loaders from the record
 * template of the write-off type config. Each loader first queries the primary keys of records
 * that match the bill ids and the type id, loads those records in one call, and then groups them
 * per bill id by scanning header or entry fields.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds no state; every member is static.
 */
public class WriteOffServerHelper {


    /**
     * 是否启用业务计划核销
     *
     * @param orgId 核算组织id
     * @return 是否启用
     */
    public static boolean isWriteOffPlan(Long orgId) {
        // The raw SQL below runs on the scm database route.
        DBRoute dbRoute = new DBRoute("scm");
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Reads the iswriteoffplan row of every organization, not only orgId and 0, and filters in
        // memory afterwards.
        sqlBuilder.append("select forgid,fkey,fvalue from t_im_invdbparam where fkey = 'iswriteoffplan'");
        Map<Long, String> orgAndValueMap = new HashMap<>(16);
        // try-with-resources closes the DataSet after iteration; if two rows share a forgid, the
        // later row overwrites the earlier one in the map.
        try (DataSet dataSet = DB.queryDataSet("WriteOffServerHelper", dbRoute, sqlBuilder )) {
            for (Row row : dataSet) {
                orgAndValueMap.put(row.getLong("forgid"), row.getString("fvalue"));
            }
        }
        // 全局启用
        String value = orgAndValueMap.get(0L);
        // Organization 0 holds the global row: a value of "1" there enables every organization,
        // whatever its own row says.
        if (value != null && "1".equals(value)) {
            return true;
        }
        // Otherwise the organization's own row decides, and a missing row or any value other than
        // "1" gives false. For example, rows {0:"0", 100:"1"} give true for orgId 100 and false
        // for orgId 200.
        value = orgAndValueMap.get(orgId);
        if (value != null && "1".equals(value)) {
            return true;
        }
        return false;
    }


    /**
     * 获取所有的业务计划核销单据类型
     *
     * @return id集合
     */
    public static Set<Long> getAllWFPlanType() {
        // A new mutable set of fixed write-off type ids is built on each call, so a caller may
        // change its copy without affecting other callers.
        Set<Long> allWFPlanTypeIdSet = new HashSet<>(16);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURIN);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_AP_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURRECIVE);
        // 销售出库
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_SALOUT);
        // 销售出库_红字
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_OMCMPLIN);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK);
        return allWFPlanTypeIdSet;
    }

    /**
     * 获取业务计划核销启用组织
     *
     * @param dataEntities 业务单
     * @return 启用组织集合
     */
    public static Set<Object> getWFPlanOrgSet(DynamicObject[] dataEntities) {
        // Beyond this emptiness check the array contents are never read, so any non-empty array
        // gives the same result.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return Collections.emptySet();
        }
        QFilter qFilter = new QFilter("key", "=", "iswriteoffplan");
        qFilter.and("value", "=", "1");
        // Loads only parameter rows with key iswriteoffplan and value "1", selecting just the org
        // field, so every id returned has the plan enabled.
        Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache("im_invdbparam", "org", qFilter.toArray());
        // A global row shows up here as 0L, which the two-argument isWriteOffPlan looks for.
        return entityMap.values().stream().map(item -> item.getLong("org.id")).collect(Collectors.toSet());
    }

    /**
     * 判断业务计划核销是否启用
     * @param orgIdSet 启用组织
     * @param orgId 核算组织
     * @return 是否启用
     */
    public static boolean isWriteOffPlan(Set<Object> orgIdSet, Object orgId) {
        // Mirrors the SQL-based overload, where 0L means globally enabled. orgId must be a Long
        // for contains to match the Long elements, because a Long never equals an Integer.
        if (orgIdSet.contains(0L)) {
            return true;
        }
        return orgIdSet.contains(orgId);
    }

    /**
     * 加载单据的核销配置结果，根据核销类型选择加载到上下还是左右或者主辅结构到记录
     *
     * @param typeConfig   核销类型配置
     * @param dataEntities 单据集合
     * @return 单据关联到核销结果
     */
    public static Map<Long, List<DynamicObject>> loadWfRecord(WriteOffTypeConfig typeConfig, DynamicObject[] dataEntities) {
        // Ids are taken from each entity's "id" as they are. The loaders later cast them to Long
        // when they build the result map, so they must be Long values.
        List<Object> billIds = Stream.of(dataEntities).map(item -> item.get("id")).collect(Collectors.toList());
        // A template other than the three handled ones returns an empty map without querying
        // anything.
        if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == typeConfig.getWfRecordTemplateEnum()) {
            return loadLeftRightWfRecord(typeConfig, billIds);
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {
            return loadUpDownWfRecord(typeConfig, billIds);
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum()) {
            return loadMainAssistWfRecord(typeConfig, billIds);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 加载左右模板核销到单据
     *
     * @param typeConfig 核销类型配置
     * @param billIds    业务单id集合
     * @return 核销结果
     */
    private static Map<Long, List<DynamicObject>> loadLeftRightWfRecord(WriteOffTypeConfig typeConfig, List<Object> billIds) {
        Long typeId = typeConfig.getId();
        String recordBillType = typeConfig.getRecordNum();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(recordBillType);
        // A left-right record can reference a bill on either side of an entry row, so both billid
        // and assbillid are matched, together with the type id.
        QFilter qFilter = new QFilter("entry.billid", "in", billIds);
        qFilter.or("entry.assbillid", "in", billIds);
        qFilter.and("writeofftypeid", "=", typeId);
        // Only primary keys are queried here; the full records are loaded in a single call below.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.toArray(), null, -1);
        // When no record matches, an empty map is returned rather than a map of empty lists.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> dymMap = new HashMap<>(billIds.size());
        DynamicObject[] entities = BusinessDataServiceHelper.load(ids.toArray(), mainEntityType);
        // Grouping is a nested scan of bills × records × entry rows. A record is added to a bill's
        // list at the first row that references that bill, and the break keeps it from being added
        // twice even when several rows match.
        for (Object billId : billIds) {
            List<DynamicObject> dymList = new ArrayList<>(4);
            for (DynamicObject entity : entities) {
                DynamicObjectCollection rows = entity.getDynamicObjectCollection("entry");
                for (DynamicObject row : rows) {
                    // row.getLong yields a long that is boxed for equals, so only a Long billId
                    // can match.
                    if (billId.equals(row.getLong("billid"))) {
                        dymList.add(entity);
                        break;
                    } else if (billId.equals(row.getLong("assbillid"))) {
                        dymList.add(entity);
                        break;
                    }
                }
            }
            // Every input id gets an entry in the map, with an empty list when no loaded record
            // references it.
            dymMap.put((Long) billId, dymList);
        }
        return dymMap;
    }

    /**
     * 加载上下模板核销到单据
     *
     * @param typeConfig 核销类型配置
     * @param billIds    业务单id集合
     * @return 核销结果
     */
    private static Map<Long, List<DynamicObject>> loadUpDownWfRecord(WriteOffTypeConfig typeConfig, List<Object> billIds) {
        Long typeId = typeConfig.getId();
        String recordBillType = typeConfig.getRecordNum();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(recordBillType);
        // Up-down records reference the bill only through entry.billid, so that is the only column
        // matched.
        QFilter qFilter = new QFilter("entry.billid", "in", billIds);
        qFilter.and("writeofftypeid", "=", typeId);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.toArray(), null, -1);
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> dymMap = new HashMap<>(billIds.size());
        DynamicObject[] entities = BusinessDataServiceHelper.load(ids.toArray(), mainEntityType);
        for (Object billId : billIds) {
            List<DynamicObject> dymList = new ArrayList<>(4);
            for (DynamicObject entity : entities) {
                DynamicObjectCollection rows = entity.getDynamicObjectCollection("entry");
                for (DynamicObject row : rows) {
                    if (billId.equals(row.getLong("billid"))) {
                        dymList.add(entity);
                        break;
                    }
                }
            }
            dymMap.put((Long) billId, dymList);
        }
        return dymMap;
    }

    /**
     * 加载主辅模板核销到单据
     *
     * @param typeConfig 核销类型配置
     * @param billIds    业务单id集合
     * @return 核销结果
     */
    private static Map<Long, List<DynamicObject>> loadMainAssistWfRecord(WriteOffTypeConfig typeConfig, List<Object> billIds) {
        Long typeId = typeConfig.getId();
        String recordBillType = typeConfig.getRecordNum();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(recordBillType);
        // A main-assist record references a bill either at its header billid or at an entry
        // e_billid, so two key queries are run and their results concatenated.
        List<Object> ids = new ArrayList<>(billIds.size());
        QFilter qFilter = new QFilter("billid", "in", billIds);
        QFilter qFilterType = new QFilter("writeofftypeid", "=", typeId);
        QFilter qFilterEntryId = new QFilter("entry.e_billid", "in", billIds);
        List<Object> idsById = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.and(qFilterType).toArray(), null, -1);
        List<Object> idsByEntryId = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilterEntryId.and(qFilterType).toArray(), null, -1);
        ids.addAll(idsById);
        ids.addAll(idsByEntryId);
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> dymMap = new HashMap<>(billIds.size());
        DynamicObject[] entities = BusinessDataServiceHelper.load(ids.toArray(), mainEntityType);
        for (Object billId : billIds) {
            List<DynamicObject> dymList = new ArrayList<>(4);
            for (DynamicObject entity : entities) {
                // A header match adds the record directly; otherwise the entry rows are scanned
                // for e_billid.
                Long headBillId = entity.getLong("billid");
                if (billId.equals(headBillId)) {
                    dymList.add(entity);
                } else {
                    DynamicObjectCollection rows = entity.getDynamicObjectCollection("entry");
                    boolean isRow = false;
                    for (DynamicObject row : rows) {
                        if (billId.equals(row.getLong("e_billid"))) {
                            isRow = true;
                            break;
                        }
                    }
                    // The flag ensures a record is added at most once per bill, even when several
                    // entry rows carry the id.
                    if (isRow) {
                        dymList.add(entity);
                    }
                }
            }
            dymMap.put((Long) billId, dymList);
        }
        return dymMap;
    }
}
