/*
 * Wraps one BOTP sub-row of a bill config row, which is kept as srcBillConfig so the source entity
 * comes from it.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据自动生成下游单据的BOTP配置（writeoffbillentry.botpsubentry 行）
 */
public class BillBotpConfig {

    private final WriteOffBillConfig srcBillConfig;

    private final DynamicObject obj;

    BillBotpConfig(WriteOffBillConfig srcBillConfig, DynamicObject obj) {
        this.srcBillConfig = srcBillConfig;
        this.obj = obj;
    }

    public String getSrcBillType() {
        return srcBillConfig.getBillType();
    }

    public String getTargetBillType() {
        // Follows the target alias to its wfbill and returns that entity's number. This throws
        // NullPointerException if either reference is empty.
        return obj.getDynamicObject("targetwfbillalias").getDynamicObject("wfbill").getString("number");
    }

    public String getTargetBillAlias() {
        // The alias id is returned as a String, the same key form used elsewhere for bill aliases.
        return String.valueOf(obj.getDynamicObject("targetwfbillalias").getPkValue());
    }

    public String getBotpRule() {
        return obj.getString("botprule");
    }

    public String getFilterString() {
        return obj.getString("filterstring");
    }

    public Boolean getNeedGenerate() {
        // The value is returned boxed as the Boolean read from the row.
        return obj.getBoolean("isneedgenerate");
    }
}
