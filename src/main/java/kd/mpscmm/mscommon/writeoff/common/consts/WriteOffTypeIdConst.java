package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 预置核销类型（HXLB）与匹配规则（PPGZ）的id
 */
public class WriteOffTypeIdConst {

    /** 采购核销：采购入库-应付 **/
    public static final Long HXLB_PUR = 1363765058710014976L;
    /** 采购入库红冲 **/
    public static final Long HXLB_PUR_RED_FLUSH = 1363768884041091072L;
    /** 收料核销 **/
    public static final Long HXLB_PURRECEIVE = 1363784324112976896L;
    /** 收料红冲 **/
    public static final Long HXLB_PURRECEIVE_RED_FLUSH = 1363782500303768576L;
    /** 产品委外入库核销 **/
    public static final Long HXLB_PRODUCT_OM = 1371000775752288256L;
    /** 产品委外入库红冲 **/
    public static final Long HXLB_PRODUCT_OM_RED = 1363801148011580416L;
    /** 销售核销：销售出库-收入确认 **/
    public static final Long HXLB_SALE = 1363792412954068992L;
    /** 销售出库红冲 **/
    public static final Long HXLB_OUT_RED_FLUSH = 1363799584391826432L;
    /** 采购委外入库核销 **/
    public static final Long HXLB_OM_PUR = 1370995012271179776L;
    /** 简单委外入库核销 **/
    public static final Long HXLB_SIMPLE_OM = 1370991072632637440L;
    /** 简单委外入库红冲 **/
    public static final Long HXLB_SIMPLE_OM_RED = 1370992864619665408L;
    /** 委外入库-财务应付 **/
    public static final Long OM_AP_FINAPBILL = 1370998216785657856L;
    /** 委外整单核销 **/
    public static final Long HXLB_OM_OUT = 1371003297329315840L;
    /** 实际费用分摊 **/
    public static final Long HXLB_ACTUALFEE_SHARE = 1396577146373701632L;
    /** 暂估费用分摊 **/
    public static final Long HXLB_ESTFEE_SHARE = 1396580431772023808L;
    /** 出口退税：生产企业 **/
    public static final Long HXLB_SCQY = 1510001457808685056L;
    /** 出口退税：外贸企业三单匹配 **/
    public static final Long HXLB_WMQY_SDPP = 1509999024340736000L;

    /** 实际费用分摊插件匹配 **/
    public static final Long PPGZ_ACT_SHARE_PLUGIN_MATCH = 1396588263346796544L;
    /** BOTP勾稽命中规则(红冲) **/
    public static final Long PPGZ_INRED_BOTP_MATCH = 1363770517898641408L;
    /** BOTP勾稽命中规则 **/
    public static final Long PPGZ_PUR_BOTP_MATCH = 1363766610707330048L;
    /** BOTP勾稽命中规则(收料) **/
    public static final Long PPGZ_RECEIVE_BOTP_MATCH = 1363785910285504512L;
    /** BOTP勾稽命中规则(收料红冲) **/
    public static final Long PPGZ_RECEIVERED_BOTP_MATCH = 1363783865352588288L;
    /** BOTP勾稽命中规则(产品委外) **/
    public static final Long PPGZ_PRODUCT_BOTP_MATCH = 1371002166192636928L;
    /** BOTP勾稽命中规则(产品委外红冲) **/
    public static final Long PPGZ_PRODUCTRED_BOTP_MATCH = 1363802521671303168L;
    /** BOTP勾稽命中规则(销售) **/
    public static final Long PPGZ_SALE_BOTP_MATCH = 1363793946622297088L;
    /** BOTP勾稽命中规则(销售红冲) **/
    public static final Long PPGZ_OUTRED_BOTP_MATCH = 1363800917857537024L;
    /** BOTP勾稽命中规则(简单委外) **/
    public static final Long PPGZ_SIMPLE_OM_BOTP_MATCH = 1370991941046502400L;
    /** BOTP勾稽命中规则(简单委外红冲) **/
    public static final Long PPGZ_SIMPLE_OM_RED_BOTP_MATCH = 1370993682961924096L;
    /** BOTP勾稽命中规则(采购委外) **/
    public static final Long PPGZ_PUR_OMIN_BOTP_MATCH = 1370996125858791424L;
    /** 暂估费用分摊插件匹配 **/
    public static final Long PPGZ_EST_SHARE_PLUGIN_MATCH = 1396590262444359680L;
    /** 委托代销结算核销：委托代销结算单-销售出库 **/
    public static final Long HXLB_AGENCY = 1423516031946413056L;
    /** 委托代销结算退货核销 **/
    public static final Long HXLB_AGENCY_RETURN = 1423517755914410240L;
    /** 销售订单收款核销 **/
    public static final Long HXLB_SALORDER_RECEIVE = 1450212693377517568L;
    /** 销售合同收款核销 **/
    public static final Long HXLB_SALCONTRACT_RECEIVE = 1450214387448513536L;

    /** 销售合同收款核销的核销单据分录（首行）：销售合同 **/
    public static final Long HXLB_SALCONTRACT_RECEIVE_CONTRACT = 1450214387456902144L;

    /** 财务应收单-销售出库核销 **/
    public static final Long HXLB_FINAR_SALOUT = 1363806474563748864L;
    /** 应收单-收入确认单核销（应收抵销） **/
    public static final Long HXLB_AR_REVCFM = 1363808765278681088L;
    /** 应收单-开票原始单核销 **/
    public static final Long HXLB_AR_ORIGINAL = 1652745389125423104L;
    /** 暂估应收红蓝对冲 **/
    public static final Long HXLB_AR_BUS_REDBLUE = 1418432576519183360L;
    /** 进项税转出生成工单 **/
    public static final Long HXLB_INPUT_TAX_TRANSFER = 1678335172859518976L;
    /** BOTP勾稽命中规则(财务应收) **/
    public static final Long PPGZ_FIAR_BOTP_MATCH = 1363807392285851648L;
}
