/*
 * Collects the write-off records produced for one write-off type in a single run. addRecord looks
 * up the type's write-back config. For each object mapped in the record, it picks the rules for
 * that object's bill alias, gathers the generated SQL under the bill's database route, and stores
 * the write-back detail as JSON on the mapped record row. After all records are added,
 * updateRecordsRelation links records that share write-off objects through a relation map that the
 * caller passes across types. getGenerateWriteBackSql and getRecordKdtxParams expose what was
 * gathered.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffWriteBackHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销记录管理：本次核销一个核销类别生成的核销记录，按反写规则生成单据反写语句并在记录上留存反写明细
 */
public class WFRecordManager {

    /**
     * The record field that receives the relation number. It is set only on record types that have
     * this property.
     */
    private static final String VERIFY_SEQ = "verifyseq";

    private final WriteOffTypeConfig typeConfig;

    private final WriteOffExecuteContext executeContext;

    /**
     * Records in the order they were added. Every getter below walks this list.
     */
    private final List<WriteOffRecordMapper> recordMappers = new ArrayList<>(16);

    /** 数据库路由 → 反写语句 → 参数 **/
    private final Map<String, Map<String, List<Object[]>>> writeBackSqls = new HashMap<>(16);

    public WFRecordManager(WriteOffTypeConfig typeConfig, WriteOffExecuteContext executeContext) {
        this.typeConfig = typeConfig;
        this.executeContext = executeContext;
    }

    /**
     * 加入一张生成完毕的核销记录，按反写规则生成反写语句，反写明细写入记录行
     */
    public void addRecord(WriteOffRecordMapper recordMapper) {
        recordMappers.add(recordMapper);
        // Without a write-back config the record is still kept, but it gets no SQL and no detail
        // tags.
        WriteBackConfig writeBackConfig = executeContext.getConfigManager().getWriteBackConfigById(typeConfig.getId());
        if (writeBackConfig == null) {
            return;
        }
        for (WriteOffRecordMapper.Mapping mapping : recordMapper.getMappings()) {
            WriteOffObjectBase writeOffObject = mapping.getWriteOffObject();
            // The bill config is found by the pk of the object's bill entity, and its alias
            // selects the write-back rules.
            String billAlias = typeConfig.getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue()).getBillAlias();
            List<WriteBackRuleConfig> rules = writeBackConfig.getWriteBackRuleConfigs(billAlias);
            // A bill with no rules produces no SQL, and its record row is left without write-back
            // detail.
            if (rules.isEmpty()) {
                continue;
            }
            // Statements are grouped by the bill's database route so that each route's SQL can be
            // run together.
            String dbRoute = writeOffObject.getWFBillEntityType().getDBRouteKey();
            List<EntryBackWriteOffDetail.BackWriteDetail> details = new ArrayList<>(rules.size());
            for (WriteBackRuleConfig rule : rules) {
                EntryBackWriteOffDetail.BackWriteDetail detail = new EntryBackWriteOffDetail.BackWriteDetail();
                detail.setRedBlue(mapping.isRedBlue());
                // A rule can return several statements. When the SQL text is identical, the
                // parameter arrays land in one list, so two objects under the same rule give one
                // SQL key with two parameter arrays.
                for (Map<String, Object> sql : WriteOffWriteBackHelper.writeBack(rule, writeOffObject, mapping.getTarget(), detail)) {
                    MapUtils.mapGetListValue(MapUtils.mapGetMapValue(writeBackSqls, dbRoute), (String) sql.get("sql"))
                        .add((Object[]) sql.get("params"));
                }
                details.add(detail);
            }
            EntryBackWriteOffDetail entryDetail = new EntryBackWriteOffDetail();
            // Bill-level objects have no entry name. Entry-level objects record the entity name of
            // their main field.
            entryDetail.setEntryName(writeOffObject.isBillObj() ? null : writeOffObject.getMainFieldEntityType().getName());
            entryDetail.setWfBackWriteDetailList(details);
            setWriteBackDetail(mapping, writeOffObject, entryDetail);
        }
    }

    private void setWriteBackDetail(WriteOffRecordMapper.Mapping mapping, WriteOffObjectBase writeOffObject,
            EntryBackWriteOffDetail entryDetail) {
        DynamicObject target = mapping.getTarget();
        // A target with no parent is the record head, not an entry row.
        if (target.getParent() == null) {
            // 记录头：反写明细并入表头核销明细
            String headInfo = target.getString("headwfinfo_tag");
            // Any head detail already stored is parsed first, so its existing content is carried
            // into the JSON written back.
            BackWriteOffDetail headDetail = StringUtils.isEmpty(headInfo) ? new BackWriteOffDetail()
                : JSONObject.parseObject(headInfo, BackWriteOffDetail.class);
            headDetail.setDetail(entryDetail);
            target.set("headwfinfo_tag", JSONObject.toJSONString(headDetail));
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == typeConfig.getWfRecordTemplateEnum()) {
            // In the left-right template, main-side and assist-side objects keep their details in
            // separate tags.
            String tag = Boolean.TRUE.equals(writeOffObject.getMainWriteOff()) ? "mainwfinfo_tag" : "asswfinfo_tag";
            target.set(tag, JSONObject.toJSONString(entryDetail));
        } else {
            target.set("wfinfo_tag", JSONObject.toJSONString(entryDetail));
        }
    }

    public boolean isEmpty() {
        return recordMappers.isEmpty();
    }

    public List<DynamicObject> getRecordObjs() {
        List<DynamicObject> records = new ArrayList<>(recordMappers.size());
        for (WriteOffRecordMapper recordMapper : recordMappers) {
            records.add(recordMapper.getRecordBill());
        }
        return records;
    }

    /**
     * 建立核销记录关联关系：核销了同一核销对象的记录（本次核销内跨核销类别）共用首张记录的关系号
     *
     * @param typeConfig 核销类别配置
     * @param seqMap 核销对象键 → 关系号，由核销上下文在核销类别间共享
     */
    public void updateRecordsRelation(WriteOffTypeConfig typeConfig, Map<Object, Object> seqMap) {
        // Example: record A (pk 100) covers objects k1 and k2, and the map is empty, so the
        // sequence is 100 and k1 and k2 map to 100. Record B (pk 200) covers k2 and k3. Since k2
        // is found, B also gets 100, and k3 is added with 100.
        for (WriteOffRecordMapper recordMapper : recordMappers) {
            DynamicObject record = recordMapper.getRecordBill();
            // Insertion order decides which key is checked first, and duplicate objects within one
            // record count once.
            Set<Object> keys = new LinkedHashSet<>(16);
            for (WriteOffRecordMapper.Mapping mapping : recordMapper.getMappings()) {
                WriteOffObjectBase writeOffObject = mapping.getWriteOffObject();
                keys.add(CommonUtils.getWfBillKey(writeOffObject.getWFBillEntityName(), writeOffObject.getPkValue()));
            }
            // A record that shares no object with earlier records starts its own relation, keyed
            // by its own pk.
            Object relationSeq = record.getPkValue();
            for (Object key : keys) {
                if (seqMap.containsKey(key)) {
                    relationSeq = seqMap.get(key);
                    break;
                }
            }
            for (Object key : keys) {
                // putIfAbsent leaves keys that already have a number unchanged, even when that
                // number differs from the one just chosen.
                seqMap.putIfAbsent(key, relationSeq);
            }
            if (record.getDataEntityType().getProperties().containsKey(VERIFY_SEQ)) {
                record.set(VERIFY_SEQ, relationSeq);
            }
        }
    }

    public Map<String, Map<String, List<Object[]>>> getGenerateWriteBackSql() {
        return writeBackSqls;
    }

    /**
     * 核销插件的事务参数：每个核销对象一项
     *
     * @param isManual 是否手工核销
     */
    public List<Map<String, Object>> getRecordKdtxParams(boolean isManual) {
        // One entry per mapping, so an object mapped in two records yields two entries.
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (WriteOffRecordMapper recordMapper : recordMappers) {
            for (WriteOffRecordMapper.Mapping mapping : recordMapper.getMappings()) {
                WriteOffObjectBase writeOffObject = mapping.getWriteOffObject();
                Map<String, Object> param = new HashMap<>(8);
                param.put("recordid", recordMapper.getRecordBill().getPkValue());
                param.put("billtype", writeOffObject.getWFBillEntityName());
                param.put("billid", writeOffObject.getWfBillPk());
                param.put("billentryid", writeOffObject.getPkValue());
                param.put("writeoffnumber", writeOffObject.getWriteOffNumber());
                param.put("ismanual", isManual);
                params.add(param);
            }
        }
        return params;
    }
}
