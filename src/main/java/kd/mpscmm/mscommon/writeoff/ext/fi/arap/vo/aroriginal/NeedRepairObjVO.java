/*
 * Groups a kd.bos DynamicObject with an int position and six BigDecimal values, three plain and
 * three with a Form prefix, so they can travel together as one object. The setters and getters
 * store and return the references exactly as given. toString builds a one-line summary from the
 * object's id and some of the values.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.vo.aroriginal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class NeedRepairObjVO {
    private DynamicObject finArBill;
    /**
     * This is a primitive int, so it reads 0 both when it was never set and when it was set to
     * zero; the two cases cannot be told apart.
     */
    private int index;
    /**
     * These six fields start as null. String concatenation in toString prints a null one as the
     * text null instead of failing.
     */
    private BigDecimal simIssuedAmount;
    private BigDecimal simIssuedTax;
    private BigDecimal simIssuedTotalTaxAmount;
    private BigDecimal simIssuedFormAmount;
    private BigDecimal simIssuedFormTax;
    private BigDecimal simIssuedTotalFormTaxAmount;

    public DynamicObject getFinArBill() {
        return finArBill;
    }

    public void setFinArBill(DynamicObject finArBill) {
        this.finArBill = finArBill;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BigDecimal getSimIssuedAmount() {
        return simIssuedAmount;
    }

    public void setSimIssuedAmount(BigDecimal simIssuedAmount) {
        this.simIssuedAmount = simIssuedAmount;
    }

    public BigDecimal getSimIssuedTax() {
        return simIssuedTax;
    }

    public void setSimIssuedTax(BigDecimal simIssuedTax) {
        this.simIssuedTax = simIssuedTax;
    }

    public BigDecimal getSimIssuedTotalTaxAmount() {
        return simIssuedTotalTaxAmount;
    }

    public void setSimIssuedTotalTaxAmount(BigDecimal simIssuedTotalTaxAmount) {
        this.simIssuedTotalTaxAmount = simIssuedTotalTaxAmount;
    }

    public BigDecimal getSimIssuedFormAmount() {
        return simIssuedFormAmount;
    }

    public void setSimIssuedFormAmount(BigDecimal simIssuedFormAmount) {
        this.simIssuedFormAmount = simIssuedFormAmount;
    }

    public BigDecimal getSimIssuedFormTax() {
        return simIssuedFormTax;
    }

    public void setSimIssuedFormTax(BigDecimal simIssuedFormTax) {
        this.simIssuedFormTax = simIssuedFormTax;
    }

    public BigDecimal getSimIssuedTotalFormTaxAmount() {
        return simIssuedTotalFormTaxAmount;
    }

    public void setSimIssuedTotalFormTaxAmount(BigDecimal simIssuedTotalFormTaxAmount) {
        this.simIssuedTotalFormTaxAmount = simIssuedTotalFormTaxAmount;
    }

    /**
     * This reads the id through finArBill.getLong("id"), so finArBill must be set before toString
     * runs, or it throws NullPointerException. That includes implicit calls from string
     * concatenation or logging.
     */
    @Override
    public String toString() {
        // Only the id, the index and the three non-Form values are printed. The three Form values
        // never appear in this text or in logs built from it.
        return "NeedRepairObjVO{" +
                "finArBill.id=" + finArBill.getLong("id") +
                ", index=" + index +
                ", simIssuedAmount=" + simIssuedAmount +
                ", simIssuedTax=" + simIssuedTax +
                ", simIssuedTotalTaxAmount=" + simIssuedTotalTaxAmount +
                '}';
    }
}
