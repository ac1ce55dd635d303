/*
 * Collects everything one reverse write-off or charge-off needs and then commits it in one go.
 * Strategies call addSql and addRecord for each record. doKdtx or doCaKdtx then runs the
 * before-delete plugin and builds plugin SQL for each write-off type, calls the auto-bill delete
 * hook, and passes the business keys, SQL, records and auto bills to KdtxUnWriteOffService. The
 * service steps run in a fixed order: delete auto bills, write back the bills, run the unwrite-off
 * plugin, then delete the records or turn them into charge-off records.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxUnWriteOffService;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBillConf;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

/**
 * 一次反核销的分布式事务参数：冲回语句、待删除的核销记录与自动生成单据，收集完后统一提交
 */
public class BackWfKdtxParamHolder {

    /**
     * Write-off type id to config, filled by addRecord and read in doKdtx to build each type's
     * back-write SQL.
     */
    private final Map<Long, WriteOffTypeConfig> wfTypeMap = new HashMap<>(8);

    /** 数据库路由 → 冲回语句 → 参数 **/
    private final Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(16);

    /** 核销类别id → 核销记录 **/
    private final Map<Long, List<DynamicObject>> recordMap = new LinkedHashMap<>(8);

    private final List<DeleteAutoBill> deleteAutoBills = new ArrayList<>(8);

    /**
     * Business keys of all registered records, kept in insertion order without duplicates and
     * handed to the transaction service.
     */
    private final Set<String> businessInfos = new LinkedHashSet<>(16);

    public void addWfType(WriteOffTypeConfig typeConfig) {
        wfTypeMap.put(typeConfig.getId(), typeConfig);
    }

    /**
     * Missing inner maps and lists are created on demand, so repeated calls with the same route
     * and SQL text collect several parameter arrays under one statement.
     */
    public void addSql(String dbRouteKey, String sql, Object[] params) {
        MapUtils.mapGetListValue(MapUtils.mapGetMapValue(sqlMap, dbRouteKey), sql).add(params);
    }

    /**
     * 登记已生成冲回语句的核销记录
     */
    public void addRecord(WriteOffTypeConfig typeConfig, DynamicObject record, DeleteAutoBill deleteAutoBill) {
        addWfType(typeConfig);
        List<DynamicObject> records = MapUtils.mapGetListValue(recordMap, typeConfig.getId());
        // A record already registered under this type (same primary key) is not added again and
        // its business keys are not rebuilt, but the DeleteAutoBill below is appended on every
        // call.
        if (records.stream().noneMatch(n -> n.getPkValue().equals(record.getPkValue()))) {
            records.add(record);
            businessInfos.addAll(CommonUtils.buildBusinessKeys(record, typeConfig));
        }
        deleteAutoBills.add(deleteAutoBill);
    }

    /**
     * 反核销：冲回单据、删除自动生成单据与核销记录
     */
    public void doKdtx() {
        doKdtx(false, null);
    }

    /**
     * 冲销：冲回单据、删除自动生成单据，核销记录转冲销
     */
    public void doCaKdtx(Map<String, Object> paramMap) {
        doKdtx(true, paramMap);
    }

    private void doKdtx(boolean isCa, Map<String, Object> paramMap) {
        // With no registered record, nothing runs and no transaction is started.
        if (recordMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long typeId = entry.getKey();
            // The before-delete plugin runs first for each type; the SQL it returns is merged into
            // the collected sqlMap, so plugin statements commit with the strategy's statements.
            UnWfPluginExtFactory.beforeWfRecordDelete(entry.getValue(), typeId, isCa);
            CommonUtils.buildSqlMap(sqlMap, UnWfPluginExtFactory.buildBackSql(entry.getValue(), wfTypeMap.get(typeId)));
        }
        for (DeleteAutoBill deleteAutoBill : deleteAutoBills) {
            // Auto bills are grouped per DeleteAutoBill by "billType#wfTypeId", e.g. two bills of
            // entity X under type 5 give one hook call with key X#5 and both ids; the key is split
            // back on "#" into entity and type id.
            Map<String, List<Long>> billIds = new HashMap<>(4);
            for (AutoBillConf conf : deleteAutoBill.getAutoBillConfigs()) {
                MapUtils.mapGetListValue(billIds, conf.getBillType() + "#" + conf.getWfTypeId()).add(conf.getId());
            }
            for (Map.Entry<String, List<Long>> bill : billIds.entrySet()) {
                String[] key = bill.getKey().split("#");
                UnWfPluginExtFactory.autoBillDelete(key[0], bill.getValue(), Long.valueOf(key[1]));
            }
        }
        // The service calls below run in the order shown, and the last step depends on isCa:
        // charge-off records with paramMap, or deletes them.
        KdtxUnWriteOffService service = new KdtxUnWriteOffService(businessInfos, wfTypeMap, isCa, false);
        service.deleteAutoGeneBillService(deleteAutoBills);
        service.kdtxBackWriteBill(sqlMap, recordMap);
        service.kdtxUnWfPlugin(recordMap);
        if (isCa) {
            service.kdtxCaWriteOffRecord(recordMap, paramMap);
        } else {
            service.kdtxDeleteWriteOffRecord(recordMap);
        }
    }
}
