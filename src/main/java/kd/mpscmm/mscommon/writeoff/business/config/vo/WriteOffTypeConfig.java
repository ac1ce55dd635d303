/*
 * Wraps a write-off type record and keeps its participating bill rows. build() wraps only rows
 * flagged "isinvolved" and sorts them by seq, so lookups and the isNeedGenerate scan see the bills
 * in that order. Lookups by alias or row id return the first match or null. The record bill's
 * metadata is resolved on each call: getRecordEntryType takes its first entry type, and
 * getWfRecordTemplateNum finds the template it belongs to. wfExtParams is a mutable map handed out
 * as is to every caller.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.EntityParseHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;

/**
 * 核销类别配置（msmod_writeofftype）
 */
public class WriteOffTypeConfig {

    private final DynamicObject obj;

    /** 参与核销的单据配置，按序号排列 **/
    private final List<WriteOffBillConfig> billConfigs = new ArrayList<>(16);

    /** 核销扩展参数，供扩展插件在核销过程中传递数据 **/
    private final Map<String, Object> wfExtParams = new HashMap<>(16);

    private WriteOffTypeConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public static WriteOffTypeConfig build(DynamicObject obj) {
        WriteOffTypeConfig config = new WriteOffTypeConfig(obj);
        // Rows not flagged as involved are dropped before sorting, so they never affect the order
        // or any lookup.
        for (DynamicObject billEntry : obj.getDynamicObjectCollection("writeoffbillentry")) {
            if (billEntry.getBoolean("isinvolved")) {
                config.billConfigs.add(new WriteOffBillConfig(billEntry));
            }
        }
        // List.sort is stable, so rows with equal seq keep their collection order.
        config.billConfigs.sort(Comparator.comparing(WriteOffBillConfig::getSeq));
        return config;
    }

    public Long getId() {
        return obj.getLong("id");
    }

    public String getName() {
        return obj.getString("name");
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Object getObjId() {
        return obj.getPkValue();
    }

    public List<WriteOffBillConfig> getBillConfigs() {
        return billConfigs;
    }

    /**
     * 按单据别名取单据配置
     */
    public WriteOffBillConfig getBillConf(String billAlias) {
        for (WriteOffBillConfig billConfig : billConfigs) {
            // Returns the first row with the alias, so a later row with the same alias is never
            // found here.
            if (billConfig.getBillAlias().equals(billAlias)) {
                return billConfig;
            }
        }
        return null;
    }

    /**
     * 按单据配置行id取单据配置
     */
    public WriteOffBillConfig getBillConfigsById(Long wfBillEntryPk) {
        for (WriteOffBillConfig billConfig : billConfigs) {
            // Uses equals on the row key, so the types must agree: an Integer 5 does not equal a
            // Long 5. A null argument never matches.
            if (billConfig.getObjId().equals(wfBillEntryPk)) {
                return billConfig;
            }
        }
        return null;
    }

    /**
     * 核销记录单据
     */
    public String getRecordNum() {
        // Requires "writeoffrecordbill" to be set.
        return obj.getDynamicObject("writeoffrecordbill").getString("number");
    }

    /**
     * 核销记录的分录标识
     */
    public String getRecordEntryType() {
        // Loads the record bill's metadata on every call; nothing is cached here.
        MainEntityType recordType = MetadataServiceHelper.getDataEntityType(getRecordNum());
        // Returns the name of the first EntryType in the entity map's iteration order, or null
        // when the record bill has no entry.
        for (EntityType entityType : recordType.getAllEntities().values()) {
            if (entityType instanceof EntryType) {
                return entityType.getName();
            }
        }
        return null;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    /**
     * 核销记录单据所继承的核销记录模板
     */
    public String getWfRecordTemplateNum() {
        String recordNum = getRecordNum();
        // A record bill that is itself a known template type is returned directly. Otherwise the
        // entity it inherits from is used, and the record bill itself is the fallback when it
        // inherits nothing.
        if (WriteOffRecordHelper.getWfTemplateTypeByEntity(recordNum) != null) {
            return recordNum;
        }
        MainEntityType inheritEntity = EntityParseHelper.getInheritEntity(recordNum);
        return inheritEntity == null ? recordNum : inheritEntity.getName();
    }

    public WriteoffTemplateTypeEnum getWfRecordTemplateEnum() {
        // Can be null when neither the record bill nor its parent maps to a template type.
        return WriteOffRecordHelper.getWfTemplateTypeByEntity(getWfRecordTemplateNum());
    }

    /**
     * 自动生成的单据是否合并
     */
    public boolean isMergeAutoBill() {
        return obj.getBoolean("ismergeautobill");
    }

    /**
     * 是否有需自动生成的单据
     */
    public boolean isNeedGenerate() {
        // True as soon as any involved bill is flagged for auto generation, and false when the
        // list is empty.
        for (WriteOffBillConfig billConfig : billConfigs) {
            if (billConfig.isNeedGenerate()) {
                return true;
            }
        }
        return false;
    }
}
