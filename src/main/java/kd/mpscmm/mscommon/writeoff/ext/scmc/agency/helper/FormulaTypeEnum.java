package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

/**
 * 反写公式类型：累加、冲减
 */
public enum FormulaTypeEnum {
    /** 累加 */
    ADD,
    /** 冲减 */
    SUBTRACT
}
