package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销记录模板类型
 */
public enum WriteoffTemplateTypeEnum {

    /** 左右结构（msmod_leftrighwfrecordtpl、msmod_leftrtamounttpl） **/
    TEMPLATE_LEFT_RIGHT,

    /** 上下结构（msmod_updownwfrecordtpl、msmod_updownamounttpl） **/
    TEMPLATE_UP_DOWN,

    /** 主辅结构（msmod_mainassisttpl） **/
    TEMPLATE_MAIN_ASSIST
}
