package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 手工核销界面常量
 */
public class WfManualConst {

    /** 单据页签后缀的起始字母：第1个单据为 _A，依次 _B、_C、_D **/
    public static final Character MIN_SUFFIX = 'A';
}
