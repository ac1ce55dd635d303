/*
 * Shared constants for fee-sharing write-off code: sentinel and default IDs, separator strings for
 * composite keys, cost category names, lock key names, write-off type IDs and calculation
 * operation IDs. The class holds only static final fields, so primitive and string values here are
 * compile-time constants inlined into callers, which must be recompiled if a value changes.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper;

public class CommonConstant {
	
	/**
	 * Sentinel for no ID; every other long ID in this class is positive, so -1 cannot clash with
	 * them.
	 */
	public static final long INVALID_ID = -1;
	
	public static final String APP_CAL_ID = "/KIUHEXROK3D";
	
	//标签和值之间的key
	public static final String CAL_VALUE_KEY = "___";
	//构建高级索引时，键和值的分隔符
    public static final String CAL_NAME_KEY = "@@@";
	
	//英文逗号
	public static final String COMMA_TAG = ",";
	
	//缺省结算方案ID
	public static final long BAL_SETTING_DEFAULT_ID = 1L;
	
	//核算中心启禁用
	public static final String CACULATE_PERMISSION_ID = "4730fc9f000025ae";
	
	//基础物流物料分组GroupID
	public static final long BASE_MGS_ID = 730148448254487552L;
	
	//物料分组相关分隔符
	public static final String MATERIALGROUP_SPLIT = "!";
	
	//物料缺省成本项目ID(原材料费)
	public static final long DEFAULT_MATERIAL_COSTELEMENT = 773126985240072192L;
	
	//物料缺省成本子项目ID(直接材料)
	public static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;
	
    //费用业务单据的缺省成本子项目ID(直接材料)
	public static final long DEFAULT_MATERIAL_FEE_SUBCOSTELEMENT = 773175492709890048L;
	
	//外协加工费(委外加工费)缺省成本项目ID(生产费用)
	public static final long OUTSOURCEPROCESS_COSTELEMENT = 773173574319126528L;
	
	//外协加工费（委外加工费）缺省成本子项目ID(加工费)
	public static final long OUTSOURCEPROCESS_SUBCOSTELEMENT = 773176488857077760L;

	//缺省的价格精度
	public static final int DEFAULT_PRICEPRECISION = 10;

	//物料成本
	public static final String MATERIALCOST = "materialcost"; 
	//加工费成本	
	public static final String PROCESSCOST = "processcost";
	//费用
	public static final String FEE = "fee";
	//制造费用
	public static final String MANUFACTURECOST = "manufacturecost";
	//资源
	public static final String RESOURCE = "resource";
	
	/**
	 * The three lock keys share one prefix and differ only in the suffix, so locks taken for move,
	 * balance update and write-off stay separate from one another.
	 */
	public static final String LOCKKEY_BILLSYNCLOCK_CALMOVE = "fi-cal-billsynclock_calmove";
	public static final String LOCKKEY_BILLSYNCLOCK_UPDATEBAL = "fi-cal-billsynclock_updatebal";
	public static final String LOCKKEY_BILLSYNCLOCK_WRITEOFF = "fi-cal-billsynclock_writeoff";

	/**
	 * This single @ also appears three times inside CAL_NAME_KEY, so a key built with one
	 * separator and split on the other would be cut in the wrong places.
	 */
	public static final String KEY_SPRIT = "@";

	/**
	 * 16 equals the default initial capacity of java.util.HashMap.
	 */
	public static final int INIT_SIZE = 16;
	
	/**
	 * These write-off type IDs are numeric strings, not longs, so they must be compared with
	 * equals against string values.
	 */
	public static final String WRITEOFFTYPE_CGHX = "1363765058710014976"; // 采购核销
	public static final String WRITEOFFTYPE_RKHC = "1363768884041091072"; // 入库单冲暂存
	public static final String WRITEOFFTYPE_XSHX = "1363792412954068992"; // 销售核销
	public static final String WRITEOFFTYPE_CKHC = "1363799584391826432"; // 出库单冲暂存
	

    /**
     * Each of these IDs is a 12-character string kept as text; the trailing comments name the
     * operation each one identifies.
     */
    public static final String CAL_BALANCERECAL = "2TEDDALLDB2J"; //结存重算
    public static final String CAL_SETTLEACCOUNT = "2TEDX/U6F3VT";//核算结转
    public static final String CAL_FEESHAREVERIFY = "2TEE+G+UFBFB";//费用分摊核销
    public static final String CAL_FALLPRICEEXTRACT = "2TEE2R//S16Z";//跌价提取
    public static final String CAL_CALCULATEINCOST = "2TEE7NSZK++W";//核算生成入库成本
    public static final String CAL_EXPBILLCOST = "2TEEAQXS80X3";//核算生成费用成本
    public static final String CAL_ACCOUNTGROUPRECORDUPDATE = "2TEEIEMLTG4X";//核算分组处理状态修正
    public static final String CAL_BILLGROUPSETTINGHANDLE = "2TEENXPOQMPO";//单据处理轮次分辨
    public static final String CAL_CALAUTOSYNC = "2TEER8HX7T67";//核算单据独立同步
    public static final String CAL_EXCEDELETEBILL = "2TEEYV6GH2DP";//核算单据清理
    public static final String CAL_EXCEEXPORTBILL = "2TEEVQD2PH05";//核算单据导出
    public static final String CAL_BALANCERECALPARTITION = "2TEF27NJEF/N";//结存重算（分区）
    public static final String CAL_CALSUBELEMENTUPDATE = "2TEF54P37QZY";//核算成本项目与子项目维护
}
