/*
 * Keeps write-off snapshot rows for one write-off type: quantities already written off but not yet
 * written back to bills. loadSnapShootMap caches summed quantities per bill line and field, and
 * getSnapShotValue reads them for the available-amount calculation. On write-off, addSnapShot
 * collects rows in memory and saveWfSnapShoot stores them in a new transaction. checkPass then
 * re-reads every snapshot of those bills and compares the totals with the bill values. After that
 * the caller either marks the rows with updateSnapShootStatus or removes them with
 * deleteSnapShoots. Every lookup uses the key "entity#billId#entrySign#entryId#fieldKey".
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销快照（msmod_wf_sp）：已核销但尚未反写到单据的核销数。
 * 取可核销数时扣减快照；核销时先以独立事务保存快照，校验不超额后再反写，反写完成后由反写服务删除快照。
 */
public class WFSnapshotContext {

    private static final String SNAPSHOT = "msmod_wf_sp";

    /**
     * The query rows do not carry the entity; callers pass it in separately when building keys.
     */
    private static final String SNAPSHOT_FIELDS = "verifybillid,verifyentryid,entrysign,fieldkey,qty";

    /**
     * May be null; the snapshot's wftype is then left null.
     */
    private final WriteOffTypeConfig typeConfig;

    /** 快照键 → 库中快照核销数合计 **/
    private final Map<String, BigDecimal> snapShotMap = new HashMap<>(16);

    /** 本次核销新增的快照 **/
    private final List<DynamicObject> newSnapShots = new ArrayList<>(16);

    /** 快照键 → 核销对象的单据主字段值 **/
    private final Map<String, BigDecimal> billValues = new HashMap<>(16);

    /** 单据数据库路由 → 本次保存的快照id **/
    private final Map<String, Set<Long>> snapShootIdMap = new HashMap<>(16);

    public WFSnapshotContext(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    /**
     * 加载单据的快照，已加载过的单据重新加载
     */
    public void loadSnapShootMap(List<Object> billIds, String entity) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // The trailing "#" keeps bill 12 from matching bill 123, since "X#12#" is not a prefix of
        // "X#123#…".
        Set<String> prefixes = new HashSet<>(billIds.size());
        for (Object billId : billIds) {
            prefixes.add(entity + "#" + billId + "#");
        }
        // Old sums for these bills are cleared first, so reloading replaces them instead of adding
        // to them.
        snapShotMap.keySet().removeIf(key -> prefixes.stream().anyMatch(key::startsWith));
        for (DynamicObject row : querySnapShots(entity, billIds)) {
            String key = buildKey(row.getString("fieldkey"), row.get("verifybillid"), entity, row.get("verifyentryid"),
                row.getString("entrysign"));
            // Several rows with the same key are summed, e.g. quantities 3 and 2 give 5.
            snapShotMap.merge(key, row.getBigDecimal("qty"), BigDecimal::add);
        }
    }

    /**
     * 单据行主字段的快照核销数，无快照为零
     */
    public BigDecimal getSnapShotValue(String fieldKey, Long billId, String billType, Long billEntryId, String entrySign) {
        // The arguments must match the stored form: bill-level objects use a single space as entry
        // sign, the same value getEntrySign writes.
        return snapShotMap.getOrDefault(buildKey(fieldKey, billId, billType, billEntryId, entrySign), BigDecimal.ZERO);
    }

    /**
     * 记录核销对象本次的核销数，保存前只在内存中
     */
    public void addSnapShot(WriteOffObjectBase writeOffObject) {
        DynamicObject snapShot = BusinessDataServiceHelper.newDynamicObject(SNAPSHOT);
        // The id is assigned before saving, so the ids are known for status updates and deletes
        // even if saving never happens.
        snapShot.set("id", DB.genLongId("t_msmod_wf_sp"));
        snapShot.set("verifyform", writeOffObject.getWFBillEntityObj());
        snapShot.set("verifybillid", writeOffObject.getWriteOffBillPk());
        snapShot.set("verifyentryid", writeOffObject.getPkValue());
        snapShot.set("entrysign", getEntrySign(writeOffObject));
        snapShot.set("fieldkey", writeOffObject.getPrimaryColumn());
        snapShot.set("qty", writeOffObject.getWriteOffNumber());
        snapShot.set("wftype", typeConfig == null ? null : typeConfig.getObj());
        snapShot.set("status", "A");
        snapShot.set("createtime", new Date());
        newSnapShots.add(snapShot);
        // The bill value recorded is the object's surplus primary value at this moment; a later
        // object with the same key overwrites it.
        billValues.put(buildKey(snapShot), writeOffObject.getSurplusPrimaryValue());
    }

    /**
     * 以独立事务保存本次快照，使并发核销可见
     */
    public void saveWfSnapShoot() {
        // Nothing was added, so no transaction is opened.
        if (newSnapShots.isEmpty()) {
            return;
        }
        // The save runs in its own new transaction, outside the caller's, so the rows do not
        // depend on whether the caller's work later rolls back.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(newSnapShots.toArray(new DynamicObject[0]));
        }
        for (DynamicObject snapShot : newSnapShots) {
            // Ids are grouped by the database route of the written-off bill's entity, not of the
            // snapshot entity.
            String dbRoute = EntityMetadataCache.getDataEntityType(getEntity(snapShot)).getDBRouteKey();
            snapShootIdMap.computeIfAbsent(dbRoute, k -> new HashSet<>(16)).add(snapShot.getLong("id"));
        }
    }

    /**
     * 超额校验：单据行的全部快照核销数（含并发核销）不能超过单据主字段值
     */
    public List<WriteOffOverCheckResult> checkPass() {
        List<WriteOffOverCheckResult> results = new ArrayList<>(4);
        Map<String, List<Object>> entityBillIds = new HashMap<>(4);
        for (DynamicObject snapShot : newSnapShots) {
            // The bill ids are collected per entity; the same id can appear more than once in a
            // list.
            entityBillIds.computeIfAbsent(getEntity(snapShot), k -> new ArrayList<>(16)).add(snapShot.get("verifybillid"));
        }
        Map<String, BigDecimal> totals = new HashMap<>(16);
        for (Map.Entry<String, List<Object>> entry : entityBillIds.entrySet()) {
            // The snapshots are re-queried after the save, so the totals include this run's rows
            // and rows from other runs; checking before saveWfSnapShoot would leave out this run's
            // quantities.
            for (DynamicObject row : querySnapShots(entry.getKey(), entry.getValue())) {
                String key = buildKey(row.getString("fieldkey"), row.get("verifybillid"), entry.getKey(),
                    row.get("verifyentryid"), row.getString("entrysign"));
                totals.merge(key, row.getBigDecimal("qty"), BigDecimal::add);
            }
        }
        for (Map.Entry<String, BigDecimal> billValue : billValues.entrySet()) {
            BigDecimal total = totals.getOrDefault(billValue.getKey(), BigDecimal.ZERO);
            BigDecimal value = billValue.getValue() == null ? BigDecimal.ZERO : billValue.getValue();
            // Absolute values are compared so red-ink amounts work too, e.g. bill value 10 against
            // 6 from this run plus 5 from another gives 11 > 10 and fails, and -7 against -5 also
            // fails.
            if (total.abs().compareTo(value.abs()) > 0) {
                // The limit -1 keeps empty parts, so a key with an empty entry sign still has five
                // parts and the indexes stay fixed: 0 entity, 1 bill id, 3 entry id, 4 field.
                String[] key = billValue.getKey().split("#", -1);
                results.add(new WriteOffOverCheckResult(key[0], key[1], key[3], key[4], total, value));
            }
        }
        return results;
    }

    /**
     * 删除本次保存的快照（校验失败或事务回滚）
     */
    public void deleteSnapShoots() {
        // The ids come from the in-memory list, so ids of rows that were never saved match nothing
        // and are harmlessly included.
        List<Long> ids = getNewSnapShotIds();
        if (ids.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete(SNAPSHOT, new QFilter("id", "in", ids).toArray());
        }
    }

    /**
     * 校验通过，快照转为核销中
     */
    public void updateSnapShootStatus() {
        for (Long id : getNewSnapShotIds()) {
            // The status moves from A (set in addSnapShot) to B one row at a time on the fixed
            // "scm" route; unlike save and delete, this update is not wrapped in its own new
            // transaction.
            DB.execute(new DBRoute("scm"), "update t_msmod_wf_sp set fstatus = ? where fid = ?", new Object[] {"B", id});
        }
    }

    public Map<String, Set<Long>> getSnapShootIdMap() {
        return snapShootIdMap;
    }

    private List<Long> getNewSnapShotIds() {
        List<Long> ids = new ArrayList<>(newSnapShots.size());
        for (DynamicObject snapShot : newSnapShots) {
            ids.add(snapShot.getLong("id"));
        }
        return ids;
    }

    private static List<DynamicObject> querySnapShots(String entity, List<Object> billIds) {
        QFilter filter = new QFilter("verifyform", "=", entity).and(new QFilter("verifybillid", "in", billIds));
        return QueryServiceHelper.query(SNAPSHOT, SNAPSHOT_FIELDS, filter.toArray());
    }

    private static String getEntity(DynamicObject snapShot) {
        return snapShot.getDynamicObject("verifyform").getString("number");
    }

    private static String getEntrySign(WriteOffObjectBase writeOffObject) {
        // Bill-level objects get a single space as entry sign; entry objects get the name of their
        // main-field entity.
        return writeOffObject.isBillObj() ? " " : writeOffObject.getMainFieldEntityType().getName();
    }

    private static String buildKey(DynamicObject snapShot) {
        return buildKey(snapShot.getString("fieldkey"), snapShot.get("verifybillid"), getEntity(snapShot),
            snapShot.get("verifyentryid"), snapShot.getString("entrysign"));
    }

    /**
     * 快照键：单据实体#单据id#分录标识#分录id#字段
     */
    private static String buildKey(String fieldKey, Object billId, String entity, Object entryId, String entrySign) {
        // A null entry sign becomes an empty part, e.g. X#12##34#qty, which still splits into five
        // parts in checkPass.
        return entity + "#" + billId + "#" + (entrySign == null ? "" : entrySign) + "#" + entryId + "#" + fieldKey;
    }
}
