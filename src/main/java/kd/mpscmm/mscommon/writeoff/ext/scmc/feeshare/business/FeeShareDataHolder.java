/*
 * Gathers the data needed to split fee amounts across cost accounts, and then fills in amounts on
 * fee share records. The constructor reads every write-off object in the queue groups and sorts it
 * as a cost record entry or a payable entry. It loads the matching cost records and keys their
 * entries by calentryid, separating main-account rows from the rest. It then builds either a map
 * of estimated share amounts or a set of already-shared keys, and prunes these against cost
 * adjustment bills and existing share records. Callers later use addFeeShareRecord, subtractEstFee
 * and removeEstFee, which read that state and, in removeEstFee's case, shrink it.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * All state is built in the constructor; later calls only read it, except removeEstFee, which
 * deletes estimate entries.
 */
@Deprecated
public class FeeShareDataHolder {
	/**
	 * Name of the entry collection on a share record that resolveFeeShareRecord walks; taken from
	 * the write-off type config.
	 */
	private String recordEntryType;
	private FeeShareConfigHelper feeShareConfigHelper;
	/**
	 * Replaced in the constructor by the scheme context's mode and copied onto share records that
	 * have a wfmode or sharetype property.
	 */
	private String wfMode = " ";
	/**
	 * True only when the write-off type id equals the actual fee share constant; it picks the
	 * expense item field and which pruning path runs.
	 */
	private boolean isActualFeeShare;
	/**
	 * Maps calentryid to the main-account cost record entry; a later entry with the same
	 * calentryid overwrites an earlier one.
	 */
	private Map<Long, DynamicObject> mainCostRecordEntryMap = new HashMap<>(16);
	/**
	 * Non-main account entries per calentryid; one calentryid can hold several rows.
	 */
	private Map<Long, List<DynamicObject>> notMainCostRecordEntryMap = new HashMap<>(16);
	/**
	 * bizbillid of every cost record write-off object; it filters both the cost record load and
	 * the cost record query in the fee record pruning.
	 */
	private Set<Long> bizbillids = new HashSet<>(16);
	/**
	 * Payable write-off objects keyed by primary key; main rows in resolveFeeShareRecord read
	 * intercostamt, exratedate and basecurrency from here.
	 */
	private Map<Long, WriteOffObjectBase> mainApBillEntryMap = new HashMap<>(16);
	/**
	 * Key "costRecordEntryId#expenseItemId#supplierId" maps to the summed estimated amount still
	 * to deduct; a key is removed once a real share for it is found.
	 */
	private Map<String, BigDecimal> feeEstShareAmtMap = new HashMap<>(16);
	/**
	 * Keys in the same three-part format for combinations already shared, from subentries and from
	 * cost adjustment bills of create type D.
	 */
	private Set<String> feeShareKeys = new HashSet<>(16);
	
	public FeeShareConfigHelper getFeeShareConfigHelper(){
		return feeShareConfigHelper;
	}

	public Map<Long, DynamicObject> getMainCostRecordEntryMap() {
		return mainCostRecordEntryMap;
	}

	public Map<Long, List<DynamicObject>> getNotMainCostRecordEntryMap() {
		return notMainCostRecordEntryMap;
	}

	/**
	 * Every input set is filled before any query runs, because the queries filter on those sets.
	 * The helper is created before the pruning steps.
	 */
	public FeeShareDataHolder(SchemeContextConfig schemeContextConfig,
			WriteOffTypeConfig typeConfig, List<List<IWriteOffQueue>> writeOffQueueGroups) {
		this.wfMode = schemeContextConfig.getWfMode();
		this.isActualFeeShare = typeConfig.getId().compareTo(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE) == 0;
		this.recordEntryType = typeConfig.getRecordEntryType();
		Set<Long> costaccountIds = new HashSet<>(16);
		Set<Long> expenseitemIds = new HashSet<>(16);
		Date minBookdate = null;
		Date maxBookdate = null;
		Set<Long> costRecordEntryIds = new HashSet<>(16);
		Set<Long> supplierIds = new HashSet<>(16);
		Set<Long> calEntryIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> calOrgIds = new HashSet<>(16);
		Set<Long> bizBillEntryids = new HashSet<>(16);
		// Only peekAll is used, so the objects are read without being taken off the queues.
		for (List<IWriteOffQueue> writeOffQueueGroup : writeOffQueueGroups) {
			for (IWriteOffQueue iWriteOffQueue : writeOffQueueGroup) {
				@SuppressWarnings("unchecked")
				List<WriteOffObjectBase> writeOffObjectBases = iWriteOffQueue.peekAll();
				for (WriteOffObjectBase writeOffObjectBase : writeOffObjectBases) {
					// Objects of the cost record entity add to the cost-side sets; every other
					// object is treated as a payable entry.
					if (writeOffObjectBase.getWFBillEntityType().getName().equals("cal_costrecord_subentity")) {
						Long calorgid = (Long)writeOffObjectBase.getValue("calorg");
						calOrgIds.add(calorgid);
						bizbillids.add((Long)writeOffObjectBase.getValue("bizbillid"));
						costaccountIds.add((Long)writeOffObjectBase.getValue("costaccount"));
						periodIds.add((Long)writeOffObjectBase.getValue("period"));
						
						Date bookdate = (Date)writeOffObjectBase.getValue("bookdate");
						calEntryIds.add((Long)writeOffObjectBase.getValue("calentryid"));
						
						// The earliest and latest book dates are tracked over both kinds of
						// object. The earliest one later bounds the cost adjustment queries.
						if (minBookdate == null || bookdate.before(minBookdate)) {
							minBookdate = bookdate;
						}
						if (maxBookdate == null || bookdate.after(maxBookdate)) {
							maxBookdate = bookdate;
						}
						
						// Business bill entry ids are collected only for actual fee share, since
						// only the fee record pruning uses them.
						if(isActualFeeShare) {
							bizBillEntryids.add((Long)writeOffObjectBase.getValue("bizbillentryid"));
						}
					} else {
						mainApBillEntryMap.put((Long)writeOffObjectBase.getPkValue(), writeOffObjectBase);
						// The expense item field is expenseitem for actual fee share and
						// e_expenseitem otherwise.
						if(isActualFeeShare) {
							expenseitemIds.add((Long)writeOffObjectBase.getValue("expenseitem"));
						} else {
							expenseitemIds.add((Long)writeOffObjectBase.getValue("e_expenseitem"));
						}
						Date bookdate = (Date)writeOffObjectBase.getValue("bookdate");
						supplierIds.add((Long)writeOffObjectBase.getValue("asstact"));
						if (minBookdate == null || bookdate.before(minBookdate)) {
							minBookdate = bookdate;
						}
						if (maxBookdate == null || bookdate.after(maxBookdate)) {
							maxBookdate = bookdate;
						}
					}
				}
			}
		}
		// Loads cost records for the collected business bills whose cost account is enabled and
		// that were not created by a split.
		QFilter costRecordFilter = new QFilter("bizbillid", "in", bizbillids);
		costRecordFilter.and("costaccount.enable", "=", "1");
		costRecordFilter.and("issplitcreate", "=", false);
		DynamicObject[] costRecords = BusinessDataServiceHelper.load(
				"cal_costrecord_subentity", 
				FeeShareConfigHelper.getBillAllFields("cal_costrecord_subentity"), 
				costRecordFilter.toArray());
		// A null result is treated as no records, so the loop below simply does nothing.
		if(costRecords == null) {
			costRecords = new DynamicObject[0];
		}
		
		for (DynamicObject costRecord : costRecords) {
			boolean ismainaccount = costRecord.getDynamicObject("costaccount").getBoolean("ismainaccount");
			DynamicObjectCollection entry = costRecord.getDynamicObjectCollection("entry");
			for (DynamicObject entryRow : entry) {
				Long calentryid = entryRow.getLong("calentryid");
				// A loaded record can hold entries that are not in the current queues; those
				// entries are skipped so that only queued calentryids enter the maps.
				if(!calEntryIds.contains(calentryid)) {
					continue;
				}
				if(ismainaccount) {
					mainCostRecordEntryMap.put(calentryid, entryRow);
				} else {
					List<DynamicObject> notMainCostRecords = notMainCostRecordEntryMap.computeIfAbsent(calentryid, k -> new ArrayList<>(4));
					notMainCostRecords.add(entryRow);
				}
				// These entry ids limit the cost adjustment query in the non-actual path.
				costRecordEntryIds.add(entryRow.getLong("id"));
				// Actual fee share collects estimated amounts; otherwise the already-shared keys
				// are collected from the same entry.
				if (isActualFeeShare) {
					handleFeeEstShareAmtMap(entryRow);
				} else {
					handleFeeShareKeys(entryRow);
				}
				// Account and period ids from the loaded records are added, so the helper also
				// sees accounts that were not on the queued objects.
				costaccountIds.add(costRecord.getDynamicObject("costaccount").getLong("id"));
				periodIds.add(costRecord.getDynamicObject("period").getLong("id"));
				
				Date bookdate = costRecord.getDate("bookdate");
				if (minBookdate == null || bookdate.before(minBookdate)) {
					minBookdate = bookdate;
				}
				if (maxBookdate == null || bookdate.after(maxBookdate)) {
					maxBookdate = bookdate;
				}
			}
		}
		this.feeShareConfigHelper = new FeeShareConfigHelper(costaccountIds, expenseitemIds, periodIds,feeShareKeys,typeConfig);
		
		// Pruning runs after the helper is built, and it only removes or adds keys; it does not
		// rebuild the helper.
		if (isActualFeeShare) {
			// 实际费用分摊：待分摊金额+分摊方案处理
			handleFeeEstShareAmtMapByCostAdjust(costaccountIds,minBookdate);
			handleFeeEstShareAmtMapByFeeRecord(calOrgIds, bizBillEntryids);
		} else {
			// 收集成本调整单中已分摊的key
			handleFeeShareKeysByCostAdjustBill(costaccountIds, expenseitemIds, minBookdate, costRecordEntryIds, supplierIds);
		}
	}

	/**
	 * Removes estimate keys whose business bill entry already has a share record, on a non-main
	 * row, whose main row has the same expense item and supplier.
	 */
	private void handleFeeEstShareAmtMapByFeeRecord(Set<Long> calOrgIds,Set<Long> bizBillEntryids) {
		// With no estimates there is nothing to prune, so no queries run.
		if(feeEstShareAmtMap.isEmpty()) {
			return;
		}
		//从预估分摊金额的key中取费用项目、供应商
		Set<Long> expenseItems = new HashSet<>(16);
		Set<Long> supplierids = new HashSet<>(16);
		// A key such as "1001#55#77" adds 55 to the expense items and 77 to the suppliers; the
		// entry id is not needed here.
		for (String key : feeEstShareAmtMap.keySet()) {
			String[] keys = key.split("#");
			expenseItems.add(Long.valueOf(keys[1]));
			supplierids.add(Long.valueOf(keys[2]));
		}
		
		//查询费用分摊方案主账簿以外的分摊单id
		QFilter feeRecordNotMainFilter = new QFilter("org", "in", calOrgIds);
		feeRecordNotMainFilter.and("entry.ismianbill", "=", false);
		feeRecordNotMainFilter.and("entry.bizbillentryid", "in", bizBillEntryids);
		// Share records with write-off type 0 or the actual fee share type both count as existing
		// shares.
		feeRecordNotMainFilter.and("writeofftypeid", "in", new Long[] {0L,WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE});
		
		DataSet feeRecordNotMainDS = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				"cal_feeshare_newrecord", 
				"id,entry.bizbillentryid",
				feeRecordNotMainFilter.toArray(), null);
		Set<Long> existFeeShareIds = new HashSet<>(16);
		// It iterates a copy so that the original DataSet can still be joined below.
		for (Row row : feeRecordNotMainDS.copy()) {
			Long id = row.getLong("id");
			existFeeShareIds.add(id);
		}
		// If no share record exists, no estimate can be matched, so the two remaining queries are
		// skipped.
		if(existFeeShareIds.isEmpty()) {
			return;
		}
		//查询已有分摊中的主账簿，过滤主账簿的费用项目、供应商
		QFilter feeRecordMainFilter = new QFilter("id", "in", existFeeShareIds);
		feeRecordMainFilter.and("entry.ismianbill", "=", true);
		feeRecordMainFilter.and("entry.expenseitem", "in", expenseItems);
		feeRecordMainFilter.and("entry.asstact", "in", supplierids);
		
		DataSet feeRecordMainDS = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				"cal_feeshare_newrecord", 
				"id,entry.asstact,entry.expenseitem",
				feeRecordMainFilter.toArray(), null);
		
		//查询成本记录分录
		QFilter costRecordFilter = new QFilter("bizbillid", "in", bizbillids);
		costRecordFilter.and("entry.bizbillentryid", "in", bizBillEntryids);
		
		
		DataSet costRecordDS = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				"cal_costrecord",
				"id,entry.id,entry.bizbillentryid", 
				costRecordFilter.toArray(), null);
		
		// The first join links a cost entry to the non-main share record id through
		// bizbillentryid. The second join links that id to the share's main rows and brings back
		// supplier and expense item.
		DataSet ds = costRecordDS.join(feeRecordNotMainDS, JoinType.INNER)
				.on("entry.bizbillentryid", "entry.bizbillentryid")
				.select(new String[] {"entry.id"},new String[] {"id"})
				.finish()
				.join(feeRecordMainDS, JoinType.INNER)
				.on("id", "id")
				.select(new String[] {"entry.id"},new String[] {"entry.asstact","entry.expenseitem"})
				.finish();
		// Each joined row rebuilds a key as entry id, expense item, then supplier, in the same
		// order used by handleFeeEstShareAmtMap.
		for (Row row : ds) {
			StringBuilder builder = new StringBuilder();
			builder.append(row.getLong("entry.id"));
			builder.append("#");
			builder.append(row.getLong("entry.expenseitem"));
			builder.append("#");
			builder.append(row.getLong("entry.asstact"));
			feeEstShareAmtMap.remove(builder.toString());
		}
		
	}

	/**
	 * Adds keys for cost adjustment bills of create type D that already allocated a fee to these
	 * cost entries, suppliers and expense items on or after the earliest book date.
	 */
	private void handleFeeShareKeysByCostAdjustBill(Set<Long> costaccountIds,Set<Long> expenseitemIds, 
			Date minBookdate, Set<Long> costRecordEntryIds, Set<Long> supplierIds) {
		QFilter queryFilter = new QFilter("costaccount", "in", costaccountIds);
		queryFilter.and("bookdate", ">=", minBookdate);
		queryFilter.and("entryentity.feeprojectid", "in", expenseitemIds);
		queryFilter.and("entryentity.invbillentryid","in",costRecordEntryIds);
		queryFilter.and("custsupplier", "in", supplierIds);
		queryFilter.and("createtype","=", "D");
		DataSet ds = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				"cal_costadjustbill",
				"entryentity.invbillentryid,entryentity.feeprojectid,custsupplier", 
				queryFilter.toArray(), null);
		// try-with-resources on the existing variable closes the DataSet after the loop.
		try (ds) {
			for (Row row : ds) {
				StringBuilder builder = new StringBuilder();
				builder.append(row.getLong("entryentity.invbillentryid"));
				builder.append("#");
				builder.append(row.getLong("entryentity.feeprojectid"));
				builder.append("#");
				builder.append(row.getLong("custsupplier"));
				feeShareKeys.add(builder.toString());
			}
		}
	}
	
	/**
	 * Each row of the subentryentity table turns into one already-shared key. An empty or missing
	 * table adds nothing.
	 */
	private void handleFeeShareKeys(DynamicObject entryRow) {
		// 分摊明细
		DynamicObjectCollection feeShareSubEntity = entryRow.getDynamicObjectCollection("subentryentity");
		if (feeShareSubEntity == null || feeShareSubEntity.isEmpty()) {
			return;
		}
		for (DynamicObject feeShareRow : feeShareSubEntity) {
			StringBuilder builder = new StringBuilder();
			builder.append(entryRow.getLong("id"));
			builder.append("#");
			builder.append(feeShareRow.getLong("expenseitem.id"));
			builder.append("#");
			builder.append(feeShareRow.getLong("asstact.id"));
			feeShareKeys.add(builder.toString());
		}
	}
	
	/**
	 * Drops estimate keys already covered by a type D cost adjustment bill, with all three key
	 * parts taken from the current estimate keys.
	 */
	private void handleFeeEstShareAmtMapByCostAdjust(Set<Long> costaccountIds, Date minBookdate) {
		if(feeEstShareAmtMap.isEmpty()) {
			return;
		}
		Set<Long> entryids = new HashSet<>(16);
		Set<Long> expenseItems = new HashSet<>(16);
		Set<Long> supplierids = new HashSet<>(16);
		// The split key gives the entry id, expense item and supplier; for example, "1001#55#77"
		// adds 1001, 55 and 77.
		for (String key : feeEstShareAmtMap.keySet()) {
			String[] keys = key.split("#");
			entryids.add(Long.valueOf(keys[0]));
			expenseItems.add(Long.valueOf(keys[1]));
			supplierids.add(Long.valueOf(keys[2]));
		}
		QFilter costAdjustFilter = new QFilter("costaccount", "in", costaccountIds);
		costAdjustFilter.and("bookdate", ">=", minBookdate);
		costAdjustFilter.and("entryentity.invbillentryid","in",entryids);
		costAdjustFilter.and("entryentity.feeprojectid", "in",expenseItems);
		costAdjustFilter.and("custsupplier", "in",supplierids);
		costAdjustFilter.and("createtype","=", "D");
		String apbillentityKey = isActualFeeShare ? "ap_finapbill" : "ap_busbill";
		costAdjustFilter.and("entryentity.srcbizentityobject","=", apbillentityKey);
		
		DataSet costAdjustDS = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), 
				"cal_costadjustbill", 
				"entryentity.invbillentryid,entryentity.feeprojectid,custsupplier", 
				costAdjustFilter.toArray(), null);
		try(costAdjustDS) {
			for (Row row : costAdjustDS) {
				StringBuilder builder = new StringBuilder();
				builder.append(row.getLong("entryentity.invbillentryid"));
				builder.append("#");
				builder.append(row.getLong("entryentity.feeprojectid"));
				builder.append("#");
				builder.append(row.getLong("custsupplier"));
				feeEstShareAmtMap.remove(builder.toString());
			}
		}
	}
	
	/**
	 * Sums the estimated share rows per key, then removes keys that already have an actual share
	 * row on the same entry.
	 */
	private void handleFeeEstShareAmtMap(DynamicObject entryRow) {
		// 预估费用分摊明细
		DynamicObjectCollection feeEstSubEntity = entryRow.getDynamicObjectCollection("subentryentityest");
		if (feeEstSubEntity == null || feeEstSubEntity.isEmpty()) {
			return;
		}
		for (DynamicObject feeEstShareRow : feeEstSubEntity) {
			StringBuilder builder = new StringBuilder();
			builder.append(entryRow.getLong("id"));
			builder.append("#");
			builder.append(feeEstShareRow.getDynamicObject("sharedetailexitem").getPkValue());
			builder.append("#");
			builder.append(feeEstShareRow.getDynamicObject("sharedetailasstact").getPkValue());
			BigDecimal amt = feeEstShareRow.getBigDecimal("sharedetailamt");
			String key = builder.toString();
			// Rows with the same key add up; estimates of 30 and 20 for "1001#55#77" store 50.
			BigDecimal curAmt = feeEstShareAmtMap.get(key);
			amt = curAmt == null ? amt : curAmt.add(amt);
			feeEstShareAmtMap.put(key, amt);
		}

		// 已有分摊明细的不再扣减预估金额
		DynamicObjectCollection feeShareSubEntity = entryRow.getDynamicObjectCollection("subentryentity");
		if (feeShareSubEntity == null || feeShareSubEntity.isEmpty()) {
			return;
		}
		for (DynamicObject feeShareRow : feeShareSubEntity) {
			StringBuilder builder = new StringBuilder();
			builder.append(entryRow.getLong("id"));
			builder.append("#");
			builder.append(feeShareRow.getLong("expenseitem.id"));
			builder.append("#");
			builder.append(feeShareRow.getLong("asstact.id"));
			feeEstShareAmtMap.remove(builder.toString());
		}
	}

	/**
	 * Fills amounts on one share record in two passes. The main rows set the totals, and the
	 * secondary rows then share those totals by their share standard quantity.
	 */
	private void resolveFeeShareRecord(DynamicObject feeShareRecord) {
		// 单据编号
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// The record number is the current time formatted to milliseconds as a 17-digit number and
		// parsed as a long.
		long shareNum = Long.parseLong(simpleDateFormat.format(new Date()));
		feeShareRecord.set("wfnumber", shareNum);
		Long calorg = feeShareRecord.getDynamicObject("org").getLong("id");
		DynamicObject calorgBaseCurrency = feeShareConfigHelper.getCalOrgBaseCurrencyId(calorg);
		DynamicObjectCollection entry = feeShareRecord.getDynamicObjectCollection(recordEntryType);
		// 先算主分录，在算费用对象
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalShareAmount = BigDecimal.ZERO;
		BigDecimal totalShareTaxAmount = BigDecimal.ZERO;
		BigDecimal totalQty = BigDecimal.ZERO;
		int assBillSize = 0;
		String shareStandard = feeShareConfigHelper.getSharestandard(feeShareRecord);
		feeShareRecord.set("sharestandard", shareStandard);
		// These two properties are set only if the record's entity type declares them, which
		// avoids setting a property that does not exist.
		if (feeShareRecord.getDataEntityType().getProperties().containsKey("wfmode")) {
			feeShareRecord.set("wfmode", wfMode);
		}
		if (feeShareRecord.getDataEntityType().getProperties().containsKey("sharetype")) {
			feeShareRecord.set("sharetype", wfMode);
		}
		// The helper's share date is only a fallback; each main row replaces it with its payable
		// entry's exratedate, and the second pass uses the last value set.
		Date exratedate = feeShareConfigHelper.getShareDate();
		DynamicObject expenseItem = null;
		for (DynamicObject entryRow : entry) {
			boolean isMainBill = entryRow.getBoolean("ismianbill");
			entryRow.set("sharecurrency", calorgBaseCurrency);
			// Main rows convert their source amounts into the org's base currency and add them to
			// the totals.
			if (isMainBill) {
				// 主账簿
				DynamicObject billCurrency = entryRow.getDynamicObject("currency");	
				BigDecimal e_amount = entryRow.getBigDecimal("e_amount");
				BigDecimal e_taxamount = entryRow.getBigDecimal("e_taxamount");
				Long billentryid = entryRow.getLong("billentryid");
				WriteOffObjectBase mainApBillEntryRow = mainApBillEntryMap.get(billentryid);
				BigDecimal interCostAmt = (BigDecimal)mainApBillEntryRow.getValue("intercostamt");
				exratedate = (Date)mainApBillEntryRow.getValue("exratedate");
				// A non-zero intercostamt replaces both the amount and the tax amount, and its
				// currency becomes the payable's basecurrency.
				if(interCostAmt != null && interCostAmt.compareTo(BigDecimal.ZERO) !=0) {
					e_amount = interCostAmt;
					e_taxamount = interCostAmt;
					Long billCurrencyid = (Long)mainApBillEntryRow.getValue("basecurrency");
					billCurrency = BusinessDataServiceHelper.loadSingleFromCache(
							billCurrencyid,"bd_currency");
				}
				BigDecimal shareamount = feeShareConfigHelper.getToStandardAmt(calorg,e_amount, billCurrency, exratedate);
				BigDecimal sharetaxamount = feeShareConfigHelper.getToStandardAmt(calorg,e_taxamount, billCurrency, exratedate);
				entryRow.set("shareamount", shareamount);
				entryRow.set("sharetaxamount", sharetaxamount);
				totalAmount = totalAmount.add(e_amount);
				totalTaxAmount = totalTaxAmount.add(e_taxamount);
				totalShareAmount = totalShareAmount.add(shareamount);
				totalShareTaxAmount = totalShareTaxAmount.add(sharetaxamount);
				// The second pass copies this expense item onto every secondary row; with several
				// main rows, the last one wins.
				expenseItem = entryRow.getDynamicObject("expenseitem");
			} else {
				// 次级账簿
				assBillSize++;
				Long calentryid = entryRow.getLong("calentryid");
				DynamicObject mainCostRecordEntryRow = mainCostRecordEntryMap.get(calentryid);
				// The share standard names the field read from the main-account cost entry, and
				// its absolute value is used, so a quantity of -5 counts as 5.
				BigDecimal billqty = mainCostRecordEntryRow.getBigDecimal(shareStandard);
				entryRow.set("billqty", billqty.abs());
				totalQty = totalQty.add(billqty.abs());
			}
		}

		// 分摊标准合计为零时，次级账簿各行平均分摊
		boolean isAvgShare = totalQty.compareTo(BigDecimal.ZERO) == 0;
		if (isAvgShare) {
			totalQty = new BigDecimal(assBillSize);
		}
		BigDecimal usedTotalShareAmount = BigDecimal.ZERO;
		BigDecimal usedTotalShareTaxAmount = BigDecimal.ZERO;
		int usedTotalAssBillSize = 0;

		// The second pass skips main rows and shares the converted totals across the secondary
		// rows.
		for (DynamicObject entryRow : entry) {
			boolean isMainBill = entryRow.getBoolean("ismianbill");
			if (isMainBill) {
				continue;
			}
			entryRow.set("expenseitem", expenseItem);
			DynamicObject billCurrency = entryRow.getDynamicObject("currency");
			DynamicObject shareCurrency = entryRow.getDynamicObject("sharecurrency");
			BigDecimal shareAmount, shareTaxAmount;
			// 次级账簿
			if (++usedTotalAssBillSize == assBillSize) {
				// 最后一行用减法
				shareAmount = totalShareAmount.subtract(usedTotalShareAmount);
				shareTaxAmount = totalShareTaxAmount.subtract(usedTotalShareTaxAmount);
			} else {
				BigDecimal qty = isAvgShare ? BigDecimal.ONE : entryRow.getBigDecimal("billqty");
				// Each row gets total times quantity divided by totalQty, rounded half-up to the
				// share currency's amount precision.
				shareAmount = totalShareAmount.multiply(qty).divide(totalQty, shareCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
				shareTaxAmount = totalShareTaxAmount.multiply(qty).divide(totalQty, shareCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
				usedTotalShareAmount = usedTotalShareAmount.add(shareAmount);
				usedTotalShareTaxAmount = usedTotalShareTaxAmount.add(shareTaxAmount);
			}
			
			// The shared base-currency amounts are converted back into each row's own currency for
			// e_amount and e_taxamount.
			BigDecimal e_amount = feeShareConfigHelper.getToSourceAmt(calorg,shareAmount, billCurrency, exratedate);
			BigDecimal e_taxamount = feeShareConfigHelper.getToSourceAmt(calorg,shareTaxAmount, billCurrency, exratedate);
			
			entryRow.set("e_amount", e_amount);
			entryRow.set("e_taxamount", e_taxamount);
			entryRow.set("shareamount", shareAmount);
			entryRow.set("sharetaxamount", shareTaxAmount);
		}
	}

	/**
	 * For any payable other than ap_busbill, the cost is reduced by the estimate stored for this
	 * cost entry, expense item and supplier. For example, 500 with an estimate of 120 gives 380.
	 */
	public BigDecimal subtractEstFee(DynamicObject costRecordEntryRow, BigDecimal asstshareCost, WriteOffObjectBase apBillEntry) {
		if (apBillEntry.getWFBillEntityType().getName().equals("ap_busbill")){
			return asstshareCost;
		}
		Long entryid = costRecordEntryRow.getLong("id");
		Long supplierId = (Long)apBillEntry.getValue("asstact");
		Long expenseitem = (Long)apBillEntry.getValue("expenseitem");
		// The key must match the entryId#expenseItemId#supplierId order used to build
		// feeEstShareAmtMap, or no estimate is found.
		String key = entryid.toString() + "#" + expenseitem + "#" + supplierId;
		BigDecimal estAmt = feeEstShareAmtMap.get(key);
		if (estAmt != null) {
			asstshareCost = asstshareCost.subtract(estAmt);
		}
		return asstshareCost;
	}

	/**
	 * The only public way to fill a share record's number, standard, mode and amounts.
	 */
	public void addFeeShareRecord(DynamicObject recordBill) {
		resolveFeeShareRecord(recordBill);
	}
	
	/**
	 * Removes this combination's estimate, so a later subtractEstFee for the same key deducts
	 * nothing; ap_busbill entries are ignored, as in subtractEstFee.
	 */
	public void removeEstFee(DynamicObject costRecordEntryRow, WriteOffObjectBase apBillEntry) {
		if (apBillEntry.getWFBillEntityType().getName().equals("ap_busbill")){
			return;
		}
		Long entryid = costRecordEntryRow.getLong("id");
		Long supplierId = (Long)apBillEntry.getValue("asstact");
		Long expenseitemId = (Long)apBillEntry.getValue("expenseitem");
		String key = entryid.toString() + "#" + expenseitemId + "#" + supplierId;
		feeEstShareAmtMap.remove(key);
	}
	
}
