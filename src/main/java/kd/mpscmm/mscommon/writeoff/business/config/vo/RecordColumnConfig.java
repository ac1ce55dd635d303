/*
 * Wraps one column mapping row for a given record entity. The row either copies a bill field or
 * evaluates a formula, which is parsed once and cached.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 核销记录字段映射行（colsmap）：取单据字段或按公式计算
 */
public class RecordColumnConfig {

    /** 取值方式：公式 **/
    private static final String SELECT_FORMULA = "1";

    private final DynamicObject obj;

    private final String recordEntity;

    private BOSExpression function;

    RecordColumnConfig(DynamicObject obj, String recordEntity) {
        this.obj = obj;
        this.recordEntity = recordEntity;
    }

    /**
     * 核销记录字段，分录字段为 分录.字段
     */
    public String getTargetColumn() {
        return obj.getString("targetobjcol");
    }

    String getTargetField() {
        // Reduces the target column to the key returned by DynamicObjectUtil.getLastKey.
        // RecordMappingConfig and getTgtProp look fields up by this key.
        return DynamicObjectUtil.getLastKey(getTargetColumn());
    }

    public String getSourceColumn() {
        return obj.getString("sourcebillcol");
    }

    /**
     * 取值方式：0 单据字段，1 公式
     */
    public String getSelectValue() {
        return obj.getString("selectvalue");
    }

    boolean isFormula() {
        // Only the exact value "1" counts as a formula; anything else is treated as a bill field.
        return SELECT_FORMULA.equals(getSelectValue());
    }

    public String getExpression() {
        return obj.getString("expression");
    }

    public BOSExpression getFunction() {
        // The BOSExpression is built on first call from the expression text at that moment, and
        // then reused.
        if (function == null) {
            function = new BOSExpression(getExpression());
        }
        return function;
    }

    public IDataEntityProperty getTgtProp() {
        // Looks the field up in the record entity's metadata using the reduced key.
        return MetadataServiceHelper.getDataEntityType(recordEntity).findProperty(getTargetField());
    }
}
