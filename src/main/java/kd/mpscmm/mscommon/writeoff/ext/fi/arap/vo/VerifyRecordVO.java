/*
 * Holds one pairing of a main record and an associated record, each identified by an id and an
 * entry id, together with eight BigDecimal difference values and a Boolean flag. The class has no
 * behaviour of its own: callers fill it through the setters and read it back through the getters.
 * Nothing here checks one value against another.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.vo;

import java.math.BigDecimal;

/**
 * The fields have no access modifier, so any class in this package can read or write them directly
 * without going through the setters. A rule added to a setter later would not cover those direct
 * writes.
 */
public class VerifyRecordVO {
    /**
     * The ids are boxed Long, so an unset id is null rather than 0. Comparing two ids with ==
     * tests object identity rather than value, so use equals.
     */
    Long mainId;
    Long mainEntryId;
    Long asstId;
    Long asstEntryId;
    /**
     * No BigDecimal field is initialised, so each stays null until its setter runs. Code that adds
     * or compares them must handle null first, because calling a BigDecimal method on null throws
     * NullPointerException.
     */
    BigDecimal verifyAsstQtyDiff;
    BigDecimal verifyMainQtyDiff;
    BigDecimal verifyAmtDiff;
    BigDecimal verifyLocAmtDiff;
    BigDecimal verifyTaxDiff;
    BigDecimal verifyLocTaxDiff;
    BigDecimal verifyPriceTaxDiff;
    BigDecimal verifyLocPriceTaxDiff;
    /**
     * This boxed Boolean is null until set, then true or false. Unboxing it in a condition such as
     * if (vo.getIsAmount()) throws NullPointerException while it is still null.
     */
    Boolean isAmount;

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getMainEntryId() {
        return mainEntryId;
    }

    public void setMainEntryId(Long mainEntryId) {
        this.mainEntryId = mainEntryId;
    }

    public Long getAsstId() {
        return asstId;
    }

    public void setAsstId(Long asstId) {
        this.asstId = asstId;
    }

    public Long getAsstEntryId() {
        return asstEntryId;
    }

    public void setAsstEntryId(Long asstEntryId) {
        this.asstEntryId = asstEntryId;
    }

    public BigDecimal getVerifyAsstQtyDiff() {
        return verifyAsstQtyDiff;
    }

    public void setVerifyAsstQtyDiff(BigDecimal verifyAsstQtyDiff) {
        this.verifyAsstQtyDiff = verifyAsstQtyDiff;
    }

    public BigDecimal getVerifyMainQtyDiff() {
        return verifyMainQtyDiff;
    }

    public void setVerifyMainQtyDiff(BigDecimal verifyMainQtyDiff) {
        this.verifyMainQtyDiff = verifyMainQtyDiff;
    }

    public BigDecimal getVerifyAmtDiff() {
        return verifyAmtDiff;
    }

    public void setVerifyAmtDiff(BigDecimal verifyAmtDiff) {
        this.verifyAmtDiff = verifyAmtDiff;
    }

    public BigDecimal getVerifyLocAmtDiff() {
        return verifyLocAmtDiff;
    }

    public void setVerifyLocAmtDiff(BigDecimal verifyLocAmtDiff) {
        this.verifyLocAmtDiff = verifyLocAmtDiff;
    }

    public BigDecimal getVerifyTaxDiff() {
        return verifyTaxDiff;
    }

    public void setVerifyTaxDiff(BigDecimal verifyTaxDiff) {
        this.verifyTaxDiff = verifyTaxDiff;
    }

    public BigDecimal getVerifyLocTaxDiff() {
        return verifyLocTaxDiff;
    }

    public void setVerifyLocTaxDiff(BigDecimal verifyLocTaxDiff) {
        this.verifyLocTaxDiff = verifyLocTaxDiff;
    }

    public BigDecimal getVerifyPriceTaxDiff() {
        return verifyPriceTaxDiff;
    }

    public void setVerifyPriceTaxDiff(BigDecimal verifyPriceTaxDiff) {
        this.verifyPriceTaxDiff = verifyPriceTaxDiff;
    }

    public BigDecimal getVerifyLocPriceTaxDiff() {
        return verifyLocPriceTaxDiff;
    }

    public void setVerifyLocPriceTaxDiff(BigDecimal verifyLocPriceTaxDiff) {
        this.verifyLocPriceTaxDiff = verifyLocPriceTaxDiff;
    }

    public Boolean getIsAmount() {
        return isAmount;
    }

    public void setIsAmount(Boolean isAmount) {
        this.isAmount = isAmount;
    }

}
