/*
 * Immutable record of one row found by the write-back overage check, whose toString builds the
 * localized message.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核销反写超额校验结果：单据行的核销数超过了可核销数
 */
public class WriteOffOverCheckResult {

    private final String billType;

    private final Object billId;

    private final Object entryId;

    private final String fieldKey;

    /** 本次核销后的累计核销数 **/
    private final BigDecimal writeOffValue;

    /** 单据上的可核销数 **/
    private final BigDecimal billValue;

    public WriteOffOverCheckResult(String billType, Object billId, Object entryId, String fieldKey,
                                   BigDecimal writeOffValue, BigDecimal billValue) {
        this.billType = billType;
        this.billId = billId;
        this.entryId = entryId;
        this.fieldKey = fieldKey;
        this.writeOffValue = writeOffValue;
        this.billValue = billValue;
    }

    @Override
    public String toString() {
        // The six placeholders are filled in constructor order: bill type, bill id, row id, field
        // key, write-off value and billable value.
        return String.format(ResManager.loadKDString("单据%1$s（id:%2$s，行id:%3$s）字段%4$s核销数%5$s超过可核销数%6$s。",
                "WriteOffOverCheckResult_0", "mpscmm-mscommon-writeoff"), billType, billId, entryId, fieldKey,
                writeOffValue, billValue);
    }
}
