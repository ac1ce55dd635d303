/*
 * Wraps a field mapping from bill fields to record fields. The columns are split once into head
 * and entry lists, depending on whether the target column contains a dot. getSourceColumn searches
 * both lists to find the bill field that feeds a given record field.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销记录映射（通用映射 sbs_billfieldmapping）：单据字段到核销记录字段
 */
public class RecordMappingConfig {

    private final DynamicObject obj;

    private final List<RecordColumnConfig> headColumnConfigs = new ArrayList<>(8);

    private final List<RecordColumnConfig> entryColumnConfigs = new ArrayList<>(16);

    private RecordMappingConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public static RecordMappingConfig build(DynamicObject obj) {
        RecordMappingConfig config = new RecordMappingConfig(obj);
        // Every column is given the mapping's target entity key, which it uses for metadata
        // lookups.
        String recordEntity = obj.getDynamicObject("targetbill").getString("number");
        for (DynamicObject colEntry : obj.getDynamicObjectCollection("colsmap")) {
            RecordColumnConfig columnConfig = new RecordColumnConfig(colEntry, recordEntity);
            // A target with a dot, such as "entry.billno", goes to the entry list; any other
            // target goes to the head list.
            if (columnConfig.getTargetColumn().contains(".")) {
                config.entryColumnConfigs.add(columnConfig);
            } else {
                config.headColumnConfigs.add(columnConfig);
            }
        }
        return config;
    }

    public Object getObjId() {
        return obj.getPkValue();
    }

    /**
     * 核销记录单据头字段的映射
     */
    public List<RecordColumnConfig> getRecordHeadColumnConfigs() {
        return headColumnConfigs;
    }

    /**
     * 核销记录分录字段（分录.字段）的映射
     */
    public List<RecordColumnConfig> getRecordEntryColumnConfigs() {
        return entryColumnConfigs;
    }

    /**
     * 映射到核销记录字段的单据字段，未映射时为空
     */
    public String getSourceColumn(String recordField) {
        // Head columns are searched before entry columns, and the first non-formula column whose
        // reduced target key equals recordField wins. A head and an entry column with the same
        // reduced key therefore resolve to the head column.
        List<RecordColumnConfig> configs = new ArrayList<>(headColumnConfigs);
        configs.addAll(entryColumnConfigs);
        for (RecordColumnConfig config : configs) {
            if (recordField.equals(config.getTargetField()) && !config.isFormula()) {
                return config.getSourceColumn();
            }
        }
        // Returns null when only formula columns match or when no column matches.
        return null;
    }
}
