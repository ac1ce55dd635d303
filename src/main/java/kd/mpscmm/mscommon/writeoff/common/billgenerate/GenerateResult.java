/*
 * Outcome of one bill generation, built only through the two factories: success carries the
 * generated bills and no reason, and fail carries a reason and no bills.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 自动生成单据的结果
 */
public class GenerateResult {

    private final boolean success;

    private final List<DynamicObject> bill;

    private final String failReason;

    /**
     * Private, so every instance has one of the two consistent shapes.
     */
    private GenerateResult(boolean success, List<DynamicObject> bill, String failReason) {
        this.success = success;
        this.bill = bill;
        this.failReason = failReason;
    }

    public static GenerateResult success(List<DynamicObject> bill) {
        return new GenerateResult(true, bill, null);
    }

    public static GenerateResult fail(String failReason) {
        return new GenerateResult(false, null, failReason);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<DynamicObject> getBill() {
        return bill;
    }

    public String getFailReason() {
        return failReason;
    }
}
