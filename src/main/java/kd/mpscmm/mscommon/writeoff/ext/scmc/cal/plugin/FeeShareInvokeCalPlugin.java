/*
 * Handles write-off records of the actual and estimated fee share types. After write-off, when the
 * fee share parameter is on, it marks each entry row as a fee row or a shared cost row. It then
 * converts shared amounts into the accounting organization's base currency, using the exchange
 * date of the linked payable entry, and saves the records in a new transaction. Afterwards the
 * record IDs go to the cal service for the forward share. On unwrite-off, check runs the backshare
 * operation and turns its reported errors into business exceptions.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper.StandardAmtExchange;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class FeeShareInvokeCalPlugin implements IWriteOffPlugin, IUnWriteOffCheckPlugin {
    private static final Log logger = LogFactory.getLog(FeeShareInvokeCalPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // The plugin is invoked only for the actual fee share and estimated fee share write-off
        // types.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        // 启用核销平台费用分摊时，先换算并保存勾稽记录
        boolean writeOffShare = WriteOffParamManager.create().isWriteOffShare();
        // Conversion and saving run before the cal service is called, so the records are already
        // saved with base currency amounts when the forward share starts.
        if (writeOffShare) {
            resolveFeeShareRecord(records);
        }
        if (records == null || records.isEmpty() ) {
            return;
        }
        // A set, so each record ID is sent once even if the list repeats a record.
        Set<Long> recordIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            recordIds.add(record.getLong("id"));
        }
        logger.info("ids调用分摊正向操作开始");
        // The forward share runs in the fi/cal business service, which receives only the set of
        // record IDs, not the records themselves.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalNewFeeShareService",
                "execute4Ids", new Object[]{recordIds});
        logger.info("ids调用分摊正向操作结束");
    }

    /**
     * Runs in four passes: collect payable and organization IDs from the rows, load base currency
     * and rate table per organization, look up exchange dates on the payable entries, then convert
     * the cost rows and save everything.
     */
    private void resolveFeeShareRecord(List<DynamicObject> records) {
        logger.info("启用核销平台费用分摊，费用分摊勾稽记录数量为：" + records.size());
        Set<Long> apbillids = new HashSet<>(16);
        Set<Long> apbillentryids = new HashSet<>(16);
        Set<Long> calorgs = new HashSet<>(16);
        // 判断是实际分摊还是预计分摊，实际取财务应付单，预计取暂估应付单
        boolean isActualFeeShare = false;
        // 以核算组织为key缓存本位币
        Map<Long, DynamicObject> calorg2CurrencyMap = new HashMap<>(4);
        Map<Long, StandardAmtExchange> calorg2StandardAmtExchangeMap = new HashMap<>(4);
        // 以勾稽记录ID为key记录分摊币别
        Map<Long, DynamicObject> feeRecordId2CurrencyMap = new HashMap<>(4);
        // Maps a payable entry ID back to its write-off record, so exchange dates returned by the
        // payable query can be attached to the right record.
        Map<Long, Long> apeid2FeeRecordIdMap = new HashMap<>(16);
        Map<Long, Date> feeRecordId2ExrateDateMap = new HashMap<>(16);
        Map<Long, DynamicObject> feeRecordId2ExpenseItemMap = new HashMap<>(16);
        for (DynamicObject record : records) {
            Long id = record.getLong("id");
            // The pattern yields a 17-digit number, which fits in a long. Records handled within
            // the same millisecond get the same number.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            long shareNum = Long.parseLong(simpleDateFormat.format(new Date()));
            // 以当前时间生成核销号
            record.set("wfnumber", shareNum);
            calorgs.add(record.getLong("org.id"));
            DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
            // Every row that is not a cost record row counts as a fee row. When a record has
            // several fee rows, the later row overwrites the earlier one's currency, expense item
            // and exchange date lookup.
            for (DynamicObject entryrow : entry) {
                String entity = entryrow.getString("billtype.id");
                if ("cal_costrecord_subentity".equals(entity)) {
                    entryrow.set("ismianbill", false);
                    continue; // 成本记录分录为被分摊行
                } else if ("ap_finapbill".equals(entity)) {
                    // The flag covers the whole batch: one financial payable row in any record
                    // makes every record take its exchange date from the financial payable query.
                    isActualFeeShare = true;  // 实际分摊
                }
                entryrow.set("ismianbill", true);
                apbillids.add(entryrow.getLong("billid"));
                apbillentryids.add(entryrow.getLong("billentryid"));
                feeRecordId2CurrencyMap.put(id, entryrow.getDynamicObject("sharecurrency"));
                apeid2FeeRecordIdMap.put(entryrow.getLong("billentryid"), id);
                feeRecordId2ExpenseItemMap.put(id,  entryrow.getDynamicObject("expenseitem"));
            }
        }
        // 取核算组织的本位币和汇率表
        Map<Object, DynamicObject> baseCurrency = BusinessDataServiceHelper.loadFromCache("bd_accountingsys_base",
                "baseacctorg,basecurrrency,basecurrrency.amtprecision,exratetable",
                new QFilter("baseacctorg", "in", calorgs).toArray());
        // Only organizations found in the accounting system base data get a currency and an
        // exchange helper. For other organizations the currency lookup later returns null, and
        // their rows stay unconverted.
        for (DynamicObject dynamicObject : baseCurrency.values()) {
            Long calorgId = dynamicObject.getDynamicObject("baseacctorg").getLong("id");
            // 取出核算组织对应的本位币
            DynamicObject basecurrrency = dynamicObject.getDynamicObject("basecurrrency");
            Long exratetable = dynamicObject.getDynamicObject("exratetable").getLong("id");
            calorg2CurrencyMap.put(calorgId, basecurrrency);
            calorg2StandardAmtExchangeMap.put(calorgId, new StandardAmtExchange(basecurrrency, exratetable));
        }
        // 找到费用分摊行的汇率日期
        if(isActualFeeShare) {
            // Filtering on both the header IDs and the entry IDs of all records returns one row
            // per matching detail entry, each carrying its header's exchange date.
            QFilter filter = new QFilter("id", "in", apbillids);
            filter.and("detailentry.id", "in", apbillentryids);
            DynamicObjectCollection aps = QueryServiceHelper.query("ap_finapbill",
                    "exratedate,detailentry.id as entryid", filter.toArray(),
                    null);
            for (DynamicObject ap : aps) {
                Long entryid = ap.getLong("entryid");
                Date exratedate = ap.getDate("exratedate");
                Long feeRecordId = apeid2FeeRecordIdMap.get(entryid);
                feeRecordId2ExrateDateMap.put(feeRecordId, exratedate);
            }
        } else {
            // Estimated sharing reads the exchange date from the business payable, whose entry
            // collection is named entry rather than detailentry.
            QFilter filter = new QFilter("id", "in", apbillids);
            filter.and("entry.id", "in", apbillentryids);
            DynamicObjectCollection aps = QueryServiceHelper.query("ap_busbill",
                    "exratedate,entry.id as entryid", filter.toArray(),
                    null);
            for (DynamicObject ap : aps) {
                Long entryid = ap.getLong("entryid");
                Date exratedate = ap.getDate("exratedate");
                Long feeRecordId = apeid2FeeRecordIdMap.get(entryid);
                feeRecordId2ExrateDateMap.put(feeRecordId, exratedate);
            }
        }
        // 进行本位币金额换算
        for (DynamicObject record : records) {
            Long id = record.getLong("id");
            long calorgid = record.getLong("org.id");
            DynamicObject currency = calorg2CurrencyMap.get(calorgid);
            DynamicObject feeRecordCurrency = feeRecordId2CurrencyMap.get(id);
            Date exrateDate = feeRecordId2ExrateDateMap.get(id);
            DynamicObject expenseItem = feeRecordId2ExpenseItemMap.get(id);

            DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entryrow : entry) {
                boolean isMainBill = entryrow.getBoolean("ismianbill");
                if (isMainBill) {
                    continue;
                }
                // The expense item is copied from the fee row before the currency checks, so a
                // cost row receives it even when no conversion happens.
                entryrow.set("expenseitem", expenseItem);
                BigDecimal shareamount = entryrow.getBigDecimal("shareamount");
                // 本位币或分摊币别缺失时不换算
                if (currency == null || feeRecordCurrency == null) {
                    continue;
                }
                // When the share currency already equals the base currency, only e_amount and
                // e_taxamount are filled. shareamount stays as it is and sharetaxamount is not
                // set.
                if (currency.getLong("id") == feeRecordCurrency.getLong("id")) {
                    entryrow.set("e_amount", shareamount);
                    entryrow.set("e_taxamount", shareamount);
                    entryrow.set("currency_id", currency.getLong("id"));
                    entryrow.set("sharecurrency_id", currency.getLong("id"));
                    continue;
                }
                // In the converted branch, the base currency amount replaces shareamount and is
                // also written to the tax amount fields. The share currency is then switched to
                // the base currency, so the row is expressed entirely in base currency.
                shareamount = calorg2StandardAmtExchangeMap.get(calorgid)
                        .exchangeToStandardAmt(shareamount, feeRecordCurrency, exrateDate);
                entryrow.set("e_amount", shareamount);
                entryrow.set("e_taxamount", shareamount);
                entryrow.set("shareamount", shareamount);
                entryrow.set("sharetaxamount", shareamount);
                entryrow.set("currency_id", currency.getLong("id"));
                entryrow.set("sharecurrency_id", currency.getLong("id"));
            }
        }
        // 开启新事务保存勾稽记录
        try(TXHandle tx = TX.requiresNew()){
            logger.info("启用核销平台费用分摊，新事务调用保存");
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Runs the backshare operation on the record's own entity type, with the right check and the
     * fi route switched off through option variables. It returns true only when no exception is
     * thrown.
     */
    @Override
    public boolean check(DynamicObject record) {
        logger.info("调用分摊反向操作开始");
        try {
            OperateOption op = OperateOption.create();
            op.setVariableValue("ishasright", "true");
            op.setVariableValue("ignorefiroute", "true");
            OperationResult result = OperationServiceHelper.executeOperate("backshareop", record.getDataEntityType().getName(), new DynamicObject[]{record}, op);
            String msg = result.getMessage();
            // Text after the FEEBACKSHARE marker carries the backshare errors. For example,
            // "doneFEEBACKSHARE\r\nqty error" splits into msgs[1] = "\r\nqty error", which becomes
            // "qty error" and is thrown. A bare "\r\n" after the marker becomes empty and raises
            // nothing.
            String[] msgs = msg.split("FEEBACKSHARE");
            if (msgs.length > 1) {
                if(msgs[1].equals("\r\n")) {
                    msgs[1] = "";
                }
                if (msgs[1].startsWith("\r\n")) {
                    msgs[1] = msgs[1].substring(2);
                }
                if (StringUtils.isNotEmpty(msgs[1])) {
                    throw new KDBizException(msgs[1]);
                }
            }
            // A failed result without marker text still fails the check, with the full message.
            if (!result.isSuccess()) {
                throw new KDBizException(msg);
            }
        } catch (Throwable e) {
            logger.error("调用分摊反向操作失败", e);
            throw e;
        }
        logger.info("调用分摊反向操作结束");
        return true;
    }
}
