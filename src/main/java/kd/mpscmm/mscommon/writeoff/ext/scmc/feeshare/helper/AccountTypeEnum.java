/*
 * Holds the codes B and C for the two valuation methods, which getValue reads back.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper;

/**
 * 成本记录分录的计价方法（accounttype）中实时核算的两种
 */
public enum AccountTypeEnum {
    /** 移动加权平均 */
    MOVE_ADD_AVERAGE("B"),
    /** 先进先出（实时） */
    FIN_FOUT("C");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
