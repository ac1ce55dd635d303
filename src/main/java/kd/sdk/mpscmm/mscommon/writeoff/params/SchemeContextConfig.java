/*
 * Mutable settings of one write-off scheme run, passed to strategy plugins in batchExecute and
 * execute. Apart from the write-off date, every getter returns the stored value unchanged. The
 * boolean flags start false until they are set.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.Date;

/**
 * 核销方案执行上下文：方案、核销模式与核销方式
 */
public class SchemeContextConfig {

    private Long schemeId;

    /** 核销模式：1 流程核销，2 手工核销，3 手工自动核销 **/
    private String wfMode;

    private Date writeOffDate;

    /** 整单核销 **/
    private boolean whole;

    /** 手工整单核销 **/
    private boolean manualWhole;

    /** 最后一次整单核销 **/
    private boolean lastWhole;

    /** 单条核销 **/
    private boolean single;

    /** 仅允许等额核销 **/
    private boolean onlyEquals;

    /** 本轮是否已执行最后一次整单核销 **/
    private boolean hasExcuteLastWhole;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getWfMode() {
        return wfMode;
    }

    /**
     * The mode is a string code, so compare it with "1", "2" or "3" rather than with numbers.
     */
    public void setWfMode(String wfMode) {
        this.wfMode = wfMode;
    }

    public Date getWriteOffDate() {
        // An unset date falls back to the current time, and a new Date is made on each call, so
        // two reads with no date set can differ.
        return writeOffDate == null ? new Date() : writeOffDate;
    }

    public void setWriteOffDate(Date writeOffDate) {
        this.writeOffDate = writeOffDate;
    }

    public boolean isWhole() {
        return whole;
    }

    public void setWhole(boolean whole) {
        this.whole = whole;
    }

    public boolean isManualWhole() {
        return manualWhole;
    }

    public void setManualWhole(boolean manualWhole) {
        this.manualWhole = manualWhole;
    }

    public boolean isLastWhole() {
        return lastWhole;
    }

    public void setLastWhole(boolean lastWhole) {
        this.lastWhole = lastWhole;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public boolean isOnlyEquals() {
        return onlyEquals;
    }

    public void setOnlyEquals(boolean onlyEquals) {
        this.onlyEquals = onlyEquals;
    }

    public boolean hasExcuteLastWhole() {
        return hasExcuteLastWhole;
    }

    public void setHasExcuteLastWhole(boolean hasExcuteLastWhole) {
        this.hasExcuteLastWhole = hasExcuteLastWhole;
    }
}
