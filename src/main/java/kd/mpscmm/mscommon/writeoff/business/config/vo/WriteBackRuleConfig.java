/*
 * Read-only view over one write-back rule row; each getter returns the stored field value as is,
 * with no defaulting or conversion.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反写规则行（msmod_rewriterule.entryentity）：核销记录字段反写到单据字段
 */
public class WriteBackRuleConfig {

    private final DynamicObject obj;

    WriteBackRuleConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public String getBillAlias() {
        // The alias is the primary key of the referenced alias record turned into text, so it is
        // compared with other getBillAlias values as a string; the reference must be set.
        return String.valueOf(obj.getDynamicObject("wfbillalias").getPkValue());
    }

    /**
     * 反写的单据字段
     */
    public String getSourceColumn() {
        return obj.getString("sourcecolumn");
    }

    /**
     * 取值的核销记录字段
     */
    public String getRecordColumn() {
        return obj.getString("recordcolumn");
    }

    /**
     * 赋值方式：0 标准（取核销记录字段），1 自定义公式
     */
    public String getAssignType() {
        return obj.getString("assigntype");
    }

    /**
     * 反写方式：0 累加，1 扣减，2 覆盖
     */
    public String getWriteBackType() {
        return obj.getString("writebacktype");
    }

    /**
     * 自定义公式（CRCondition的json）
     */
    public String getExpression() {
        return obj.getString("expression_tag");
    }
}
