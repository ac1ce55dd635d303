/*
 * Gathers, once in the constructor, the settings that a fee-share write-off needs. These are the
 * current-period start dates of cost accounts, which enabled cost accounts compute on tax-included
 * amounts, each accounting org's base currency and converter, each org's same-period write-back
 * parameter, the date ranges of the given periods, and the set of share keys already used. The
 * instance methods then answer lookups from these maps: whether a cost record entry must be
 * written back, which share standard applies, which amount to share, and conversions to and from
 * base currency. Only getCostAccountBeginDate adds to a map after construction.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper.AccountTypeEnum;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper.CommonSettingHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper.ParamsHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper.PeriodHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper.StandardAmtExchange;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 配置信息上下文
 */
@Deprecated
public class FeeShareConfigHelper {
    /**
     * Cost account id to the begin date of its current period; filled from PeriodHelper in the
     * constructor and extended on demand by getCostAccountBeginDate.
     */
    private Map<Long, Date> costAccountBeginDateMap = new HashMap<Long, Date>(16);

    /**
     * Ids of enabled cost accounts whose calc policy flag supporttaxamt is true;
     * getShareBaseAmount then shares the tax-included amount for them.
     */
    private Set<Long> taxAmtCostAccountIds = new HashSet<Long>(16);

    /**
     * Accounting org id to its base currency object; getCalOrgBaseCurrencyId returns null for an
     * org with no accounting-system row.
     */
    private Map<Long, DynamicObject> calorg2CurrencyMap = new HashMap<Long, DynamicObject>(4);

    /**
     * Accounting org id to the converter built from its base currency and exchange rate table;
     * both conversion methods throw when an org has no entry.
     */
    private Map<Long, StandardAmtExchange> calorg2StandardAmtExchangeMap = new HashMap<Long, StandardAmtExchange>(4);

    /**
     * Global share standard read from the common setting field autoesstandard, used when the
     * per-entry map gives nothing.
     */
    private String sharestandard;
    /**
     * Keyed by bill entry id, with key 0L as the default; stays null when the type config carries
     * no extension params, and then only the global standard applies.
     */
    private Map<Long,String> sharestandardMap = null;     //单据行 对应的分摊标准配置

    /**
     * 核算组织 对应的应用参数同期回写配置
     */
    private Map<Long, String> calorg2SysParamsWriteBackMap = new HashMap<Long, String>(4);

    /**
     * 计算日期
     */
    private Date shareDate;

    /**
     * 期间 对应的期间开始日期
     */
    private Map<Long, Date> periodBeginDateMap = new HashMap<Long, Date>(16);

    /**
     * 期间 对应的期间结束日期
     */
    private Map<Long, Date> periodEndDateMap = new HashMap<Long, Date>(16);

    /**
     * 存放费用分摊记录的分摊key:
     * 成本记录分录id#费用项目#供应商
     */
    private Set<String> feeShareKeys;

    /**
     *
     * @param costaccountIds 分摊记录对应的所有成本账簿id
     * @param expenseitemIds 分摊记录对应的所有费用项目id
     * @param periodIds 分摊记录对应的所有期间id
     * @param feeShareKeys 费用分摊情况分录|key是成本记录分录id#费用项目#供应商, 为了判断成本费用是否参与当前分摊
     */
    public FeeShareConfigHelper(Set<Long> costaccountIds, Set<Long> expenseitemIds, Set<Long> periodIds,
                                Set<String> feeShareKeys, WriteOffTypeConfig typeConfig) {
        // Taken once, so every getShareDate call on this object returns the same instant.
        shareDate = TimeServiceHelper.now();

        // Preloads begin dates for the accounts PeriodHelper returns; any account it leaves out is
        // looked up later on first use.
        Map<Long,DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costaccountIds);
        for(Map.Entry<Long,DynamicObject> costaccountId2period : currentPeriods.entrySet())
            costAccountBeginDateMap.put(costaccountId2period.getKey(),
                    costaccountId2period.getValue().getDate("begindate"));

        // 查询启用的成本账簿及其核算组织、是否按含税金额计算
        QFilter q = new QFilter("enable", "=", '1');
        // Only enabled accounts among the given ids are read, so a disabled account adds neither a
        // tax flag nor its org.
        q.and("id", "in", costaccountIds);

        String calCostAccountAllSelectors = "id,name,calorg,calpolicy.calbycostelement,calpolicy.supporttaxamt,calpolicy.currency.amtprecision";
        DynamicObjectCollection costAccounts = QueryServiceHelper.query(
                "cal_bd_costaccount",
                calCostAccountAllSelectors,
                q.toArray());
        // Orgs collected here bound the currency query and the parameter lookup below.
        Set<Long> calOrgIds = new HashSet<Long>(16);
        for(DynamicObject costAccount : costAccounts){
            Long costAccountId = costAccount.getLong("id");
            Boolean supporttaxamt = costAccount.getBoolean("calpolicy.supporttaxamt");  //按含税金额计算
            calOrgIds.add(costAccount.getLong("calorg"));
            // Only accounts whose flag is true enter the tax-amount set.
            if (supporttaxamt)
                taxAmtCostAccountIds.add(costAccountId);
        }

        // 核算组织 对应的本位币及汇率表
        String baseCurrencySelectors = "baseacctorg,basecurrrency,basecurrrency.amtprecision,exratetable";
        // Loads base currency and exchange rate table only for the orgs of the enabled accounts
        // found above.
        DynamicObject[] baseCurrency = BusinessDataServiceHelper.load("bd_accountingsys_base", baseCurrencySelectors,
                new QFilter("baseacctorg", "in", calOrgIds).toArray());

        for (DynamicObject dynamicObject : baseCurrency) {
            Long calorgId = dynamicObject.getDynamicObject("baseacctorg").getLong("id");
            DynamicObject basecurrrency = dynamicObject.getDynamicObject("basecurrrency");
            // The rate table id and base currency together build the converter that the amount
            // conversions use.
            Long exratetable = dynamicObject.getDynamicObject("exratetable").getLong("id");
            calorg2CurrencyMap.put(calorgId, basecurrrency);
            calorg2StandardAmtExchangeMap.put(calorgId, new StandardAmtExchange(basecurrrency, exratetable));
        }

        // The global standard always comes from the common setting; the per-entry map is taken
        // unchecked from the type config's sharestandard extension param.
        DynamicObject settingObj = CommonSettingHelper.getSettingObj();
        this.sharestandard = settingObj.getString("autoesstandard");
        Map<String,Object> wfExtParams = typeConfig.getWfExtParams();
        if(wfExtParams != null)
            this.sharestandardMap = (Map<Long, String>) wfExtParams.get("sharestandard");
        for (Long calOrgId : calOrgIds) {
            // A missing parameter is stored as "A", so each collected org has a value for
            // isNoWriteBack.
            String writeBackMessage = (String) ParamsHelper.getAppParam(calOrgId, "issameperiodwriteback");
            if (writeBackMessage == null) {
                //未配置，默认为A
                writeBackMessage = "A";
            }
            this.calorg2SysParamsWriteBackMap.put(calOrgId, writeBackMessage);
        }
        // The DataSet is closed by try-with-resources; each period id found gets matching entries
        // in both the begin and the end map.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
                "id,begindate,enddate", new QFilter("id", "in", periodIds).toArray(), null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                Date begindate = row.getDate("begindate");
                Date enddate = row.getDate("enddate");

                this.periodBeginDateMap.put(id, begindate);
                this.periodEndDateMap.put(id, enddate);
            }
        }

        // Kept as passed; feeShared matches keys built as entry id#expense item#supplier against
        // this set.
        this.feeShareKeys = feeShareKeys;

    }

    /**
     * 判断是否无需回写成本计算单
     * 同期回写参数为A且同期间时：业务日期 < 成本账簿当期期初日期 | 实时核算方式 | 已生成凭证 | 成本费用参与费用分摊，则无需回写；
     * 其他情况均无需回写
     *
     * @param costRecordEntryRow 成本记录分录
     * @param apBillEntryRow     冲销来源单据行
     * @return 是否无需回写
     */
    public boolean isNoWriteBack(DynamicObject costRecordEntryRow, WriteOffObjectBase apBillEntryRow) {

        // The parent of a cost record entry is the cost record, which supplies calorg, period,
        // bizdate, costaccount and isvoucher.
        DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();

        Date mainBillDate = (Date) apBillEntryRow.getValue("bookdate");   //业务单据记账日期

        //判断应用参数（核算组织）是否同期回写成本计算单：
        Long calOrgId = asstBillParent.getDynamicObject("calorg").getLong("id");
        // Defaults again to "A" because orgs of disabled or unlisted cost accounts have no stored
        // parameter.
        String writeBackMessage = this.calorg2SysParamsWriteBackMap.get(calOrgId);
        if (writeBackMessage == null) {
            //未配置，默认为A
            writeBackMessage = "A";
        }

        // Starts as true, so a parameter other than "A", or a bookdate outside the record's
        // period, means no write-back without further checks.
        boolean nowriteBack = true;
        // Because of short-circuiting, isSamePeriod runs only when the parameter is "A"; for
        // example, with "A" and a bookdate inside the record's period, the four conditions below
        // decide the result.
        if ("A".equals(writeBackMessage) && isSamePeriod(asstBillParent, mainBillDate)) {   //同期间
            Date bizDate = asstBillParent.getDate("bizdate");    //成本记录的业务日期
            Date beginDate = getCostAccountBeginDate(asstBillParent);
            boolean isVoucher = asstBillParent.getBoolean("isvoucher");   //是否已生成凭证

            // Real-time costing means the entry's account type equals either the moving-average or
            // the FIFO enum value.
            boolean realTime = AccountTypeEnum.MOVE_ADD_AVERAGE.getValue().equals(costRecordEntryRow.getString("accounttype")) ||
                    AccountTypeEnum.FIN_FOUT.getValue().equals(costRecordEntryRow.getString("accounttype"));
            // Strictly earlier: a bizdate equal to the current period's begin date does not count.
            boolean bizDateFlag = bizDate.compareTo(beginDate) < 0;
            // 成本记录分录是否参与本次分摊
            boolean feeShared = false;
            // Only ap_busbill sources check the share keys; for any other source type feeShared
            // stays false.
            if (apBillEntryRow.getWFBillEntityType().getName().equals("ap_busbill"))
                feeShared = feeShared(costRecordEntryRow, apBillEntryRow);
            // Any single true condition skips write-back; write-back happens only when all four
            // are false.
            nowriteBack = bizDateFlag || realTime || isVoucher
                    || feeShared;
        }

        return nowriteBack;
    }

    /**
     * 成本费用 是否 分摊过
     *
     * @param costRecordEntryRow 成本记录分录
     * @param apBillEntryRow     冲销来源单据行
     * @return 费用 参与过分摊
     */
    private boolean feeShared(DynamicObject costRecordEntryRow, WriteOffObjectBase apBillEntryRow) {
        Long entryid = costRecordEntryRow.getLong("id");
        Long supplierId = (Long) apBillEntryRow.getValue("asstact");
        Long expenseitemId = (Long) apBillEntryRow.getValue("e_expenseitem");

        // String concatenation turns a null supplier or expense item into the text "null"; for
        // entry 1001, item 22 and supplier 33 the key is "1001#22#33".
        String key = entryid.toString() + "#" + expenseitemId + "#" + supplierId;

        return this.feeShareKeys.contains(key);
    }

    /**
     * 是否同期间
     *
     * @param asstBillParent 成本记录
     * @param mainBillDate   业务单据的日期
     * @return 是否同期间
     */
    private boolean isSamePeriod(DynamicObject asstBillParent, Date mainBillDate)
    {
        Long period = asstBillParent.getDynamicObject("period").getLong("id");
        Date beginDate = periodBeginDateMap.get(period);
        Date endDate = periodEndDateMap.get(period);
        // Both ends are inclusive, so a bookdate equal to the period's begin or end date counts as
        // the same period.
        return (0 <= mainBillDate.compareTo(beginDate) && 0 >= mainBillDate.compareTo(endDate));
    }

    /**
     * 获取成本账簿的当前期间的begindate
     *
     * @param asstBillParent 成本记录
     * @return 成本账簿的当前期间的begindate
     */
    private Date getCostAccountBeginDate(DynamicObject asstBillParent)
    {
        //获取成本账簿对应的期间(当前期间)
        long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");
        // A cached date is returned directly; on a miss the current period is queried once and
        // stored for later calls.
        Date beginDate = this.costAccountBeginDateMap.get(costAccountId);
        if(beginDate != null)
            return beginDate;

        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        beginDate = period.getDate("begindate");
        this.costAccountBeginDateMap.put(costAccountId, beginDate);
        return beginDate;
    }

    /**
     * Builds a comma-separated list of every field in the entity's metadata and ends it with the
     * entry collection's seq, so there is no trailing comma, e.g. "a,b,entryentity.seq".
     */
    public static String getBillAllFields(String billEntity) {
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String field : selectorsSet) {
            fields.append(field).append(',');
        }
        // 成本记录的分录标识为entry, 其他单据为entryentity
        if ("cal_costrecord_subentity".equals(billEntity)) {
            // The cost record sub-entity names its entry collection "entry" rather than
            // "entryentity".
            fields.append("entry.seq");
        } else {
            fields.append("entryentity.seq");
        }
        return fields.toString();
    }

    /**
     * 获取核算组织的本位币
     *
     * @param calorg 核算组织
     * @return 核算本位币(DynamicObject)
     */
    public DynamicObject getCalOrgBaseCurrencyId(Long calorg) {
        // Returns the whole currency object, not an id; null when the org was not loaded.
        return this.calorg2CurrencyMap.get(calorg);
    }

    public String getSharestandard(DynamicObject feeShareRecord) {
        DynamicObjectCollection entry = feeShareRecord.getDynamicObjectCollection("entry");
        // Stays 0 when no row is flagged as the main bill, so the lookup below then hits the
        // default key 0.
        Long billentryid = 0L;
        // The first row flagged as the main bill wins; later flagged rows are ignored.
        for (DynamicObject entryRow : entry) {
            boolean isMainBill = entryRow.getBoolean("ismianbill");
            if (isMainBill) {
                billentryid = entryRow.getLong("billentryid");
                break;
            }
        }
        //优先取单据行对应配置
        if(this.sharestandardMap != null) {
            // Order is entry-specific, then the default key 0, then the global standard, and empty
            // strings fall through; with map {0:"B"} and main entry 5, the result is "B".
            String entryStandard = this.sharestandardMap.get(billentryid);          //获取单行的
            if (!StringUtils.isEmpty(entryStandard)) return entryStandard;
            entryStandard = this.sharestandardMap.get(0L);          //获取默认的
            if (!StringUtils.isEmpty(entryStandard)) return entryStandard;
        }
        //获取全局分摊标准
        return sharestandard;
    }

    public Date getShareDate(){
        return this.shareDate;
    }

    /**
     * 原币金额转本位币
     *
     * @param calorg      核算组织
     * @param e_amount 需要进行转换的金额
     * @param billCurrency 金额所在币别
     * @param shareDate   汇率日期
     * @return 转了本位币的金额
     */
    public BigDecimal getToStandardAmt(Long calorg, BigDecimal e_amount, DynamicObject billCurrency, Date shareDate) {
        // Throws a business exception when the org had no accounting-system row at construction.
        StandardAmtExchange standardAmtExchange = this.calorg2StandardAmtExchangeMap.get(calorg);
        if (standardAmtExchange == null)
            throw new KDBizException(ResManager.loadKDString("请设置核算组织本位币。", "FeeShareConfigHelper_0", "mpscmm-mscommon-writeoff", new Object[0]));
        return standardAmtExchange.exchangeToStandardAmt(e_amount, billCurrency, shareDate);

    }


    // 本位币金额转回原币
    public BigDecimal getToSourceAmt(Long calorg, BigDecimal shareAmount, DynamicObject billCurrency, Date shareDate) {
        // Same lookup and exception as getToStandardAmt, converting in the opposite direction.
        StandardAmtExchange standardAmtExchange = this.calorg2StandardAmtExchangeMap.get(calorg);
        if (standardAmtExchange == null)
            throw new KDBizException(ResManager.loadKDString("请设置核算组织本位币。", "FeeShareConfigHelper_0", "mpscmm-mscommon-writeoff", new Object[0]));
        return standardAmtExchange.exchangeToSourceAmt(shareAmount, billCurrency, shareDate);

    }


    /**
     * 获取 含税/不含税金额
     * 成本账簿按含税金额计算 || 此单据调整行不抵扣 = 取价税合计，否则取金额
     *
     * @param apBillEntryRow         冲销来源单据行
     * @param costRecordEntryRow     某条成本记录-分录
     * @param feeShareRecordEntryRow 分摊情况分录
     * @return 待分摊金额
     */
    public BigDecimal getShareBaseAmount(WriteOffObjectBase apBillEntryRow, DynamicObject costRecordEntryRow, DynamicObject feeShareRecordEntryRow) {
        // Both amounts come from the fee share record entry; the rule below picks one.
        BigDecimal shareamount = feeShareRecordEntryRow.getBigDecimal("shareamount");
        BigDecimal sharetaxamount = feeShareRecordEntryRow.getBigDecimal("sharetaxamount");

        DynamicObject asstBillParent = (DynamicObject) costRecordEntryRow.getParent();
        Long costAccountId = asstBillParent.getDynamicObject("costaccount").getLong("id");
        // Tax-included amount is used when the cost account computes on tax or the finance payable
        // is non-deductible; e.g. an ap_busbill on a non-tax account yields shareamount, and an
        // ap_finapbill with istaxdeduction false yields sharetaxamount.
        BigDecimal shareBaseAmt;
        // Starts as true, so only ap_finapbill sources can force the tax-included amount through
        // non-deduction.
        boolean isTaxDeduction = true;
        if (apBillEntryRow.getWFBillEntityType().getName().equals("ap_finapbill")) {
            // 财务应付单才有是否抵扣字段
            isTaxDeduction = (Boolean) apBillEntryRow.getValue("istaxdeduction");
        }
        // 是否依据含税金额
        if (taxAmtCostAccountIds.contains(costAccountId) || !isTaxDeduction)

            shareBaseAmt = sharetaxamount;

        else
            shareBaseAmt = shareamount;
        return shareBaseAmt;
    }

}
