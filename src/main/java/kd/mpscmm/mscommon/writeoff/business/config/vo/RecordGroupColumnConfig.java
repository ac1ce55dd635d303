/*
 * Wraps one grouping field row of a record group. It resolves which bill field supplies that
 * record field, with fixed placeholders used when the mapping gives none.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销记录分组字段（msmod_recordfieldgroup.entryentity 行）
 */
public class RecordGroupColumnConfig {

    /** 由核销数量填写的核销记录字段 **/
    private static final List<String> WF_QTY_FIELDS = Arrays.asList("qty", "curwfamount", "e_verifyqty");

    /** 由单据类型填写的核销记录字段 **/
    private static final List<String> WF_BILLTYPE_FIELDS = Arrays.asList("billtype", "e_billtype");

    private final DynamicObject obj;

    /**
     * Stays null until bindSrcField runs, and can still be null afterwards.
     */
    private String srcField;

    RecordGroupColumnConfig(DynamicObject obj) {
        this.obj = obj;
    }

    /**
     * 核销记录字段
     */
    public String getRecordFieldName() {
        return obj.getString("recordfield");
    }

    public String getName() {
        return obj.getString("recordfieldname");
    }

    /**
     * 对应的单据字段；核销数量为 wf$$qty，单据类型为 wf$$billType
     */
    public String getSrcField() {
        return srcField;
    }

    void bindSrcField(RecordMappingConfig mappingConfig) {
        String recordField = getRecordFieldName();
        // The mapping's non-formula source column takes priority. Without a mapping, or without a
        // match in it, the fixed lists decide: "qty" becomes wf$$qty, "e_billtype" becomes
        // wf$$billType, and any other field stays null.
        srcField = mappingConfig == null ? null : mappingConfig.getSourceColumn(recordField);
        if (srcField == null && WF_QTY_FIELDS.contains(recordField)) {
            srcField = "wf$$qty";
        } else if (srcField == null && WF_BILLTYPE_FIELDS.contains(recordField)) {
            srcField = "wf$$billType";
        }
    }
}
