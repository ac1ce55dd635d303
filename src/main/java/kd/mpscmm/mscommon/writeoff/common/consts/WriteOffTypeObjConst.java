package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 业务计划核销涉及的预置核销类型id
 */
public class WriteOffTypeObjConst {

    /** 采购入库 **/
    public static final Long WFTYPE_PURIN = WriteOffTypeIdConst.HXLB_PUR;
    /** 采购入库红冲 **/
    public static final Long WFTYPE_PURIN_REDBACK = WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH;
    /** 收料 **/
    public static final Long WFTYPE_PURRECIVE = WriteOffTypeIdConst.HXLB_PURRECEIVE;
    /** 收料红冲 **/
    public static final Long WFTYPE_PURRECIVE_REDBACK = WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH;
    /** 销售出库 **/
    public static final Long WFTYPE_SALOUT = WriteOffTypeIdConst.HXLB_SALE;
    /** 销售出库红冲 **/
    public static final Long WFTYPE_SALOUT_REDBACK = WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH;
    /** 产品委外入库 **/
    public static final Long WFTYPE_OMCMPLIN = WriteOffTypeIdConst.HXLB_PRODUCT_OM;
    /** 产品委外入库红冲 **/
    public static final Long WFTYPE_OMCMPLIN_REDVACK = WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED;
    /** 应付红冲 **/
    public static final Long WFTYPE_AP_REDBACK = 1363772016548626432L;
    /** 收入确认红冲 **/
    public static final Long WFTYPE_REVCFM_REDBACK = 1363796228667614208L;
    /** 简单委外入库红冲 **/
    public static final Long HXLB_SIMPLE_OM_RED = WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED;
}
