/*
 * Wraps a record grouping config and its field rows. Before its fields are used,
 * bindRecordSrcFiedConfigs must run so that each field knows which bill field feeds it, based on
 * the record mapping of the group bill.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;

/**
 * 核销记录分组（msmod_recordfieldgroup）：按分组单据的字段把一次核销拆成多张核销记录
 */
public class RecordGroupConfig extends AbstractObjToWFTypeConfig {

    private final List<RecordGroupColumnConfig> columnConfigs = new ArrayList<>(8);

    private RecordGroupConfig(DynamicObject obj) {
        super(obj);
    }

    public static RecordGroupConfig build(DynamicObject obj) {
        RecordGroupConfig config = new RecordGroupConfig(obj);
        // One column config is made per field row, in row order, when the group config is built.
        for (DynamicObject fieldEntry : obj.getDynamicObjectCollection("entryentity")) {
            config.columnConfigs.add(new RecordGroupColumnConfig(fieldEntry));
        }
        return config;
    }

    @Override
    protected String writeOffTypeKey() {
        // The write-off type reference on this config is stored in the wftype field.
        return "wftype";
    }

    /**
     * 分组单据的别名
     */
    public String getGroupBillType() {
        return String.valueOf(getObj().getDynamicObject("groupbill").getPkValue());
    }

    public List<RecordGroupColumnConfig> getRecordGroupColumnConfigs() {
        return columnConfigs;
    }

    /**
     * 按分组单据的核销记录映射，绑定各分组字段对应的单据字段
     */
    public void bindRecordSrcFiedConfigs(WriteOffConfigManager configManager, Long typeId) {
        // Finds the group bill's row in the given write-off type.
        WriteOffBillConfig billConfig = configManager.getWfTypeConfigById(typeId).getBillConf(getGroupBillType());
        // No matching bill row, or a mapping id of 0, leaves the mapping null. Each field then
        // falls back to the fixed placeholders alone.
        RecordMappingConfig mappingConfig = billConfig == null || billConfig.getWfMappingId() == 0L ? null
                : configManager.getMappingConfigById(billConfig.getWfMappingId());
        for (RecordGroupColumnConfig columnConfig : columnConfigs) {
            columnConfig.bindSrcField(mappingConfig);
        }
    }
}
