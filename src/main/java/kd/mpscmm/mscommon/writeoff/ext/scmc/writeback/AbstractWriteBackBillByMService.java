/*
 * Turns write-off records into write-back parameters for the source bills, grouped by write-off
 * type id. The list form of resolveWFRecords is the entry point. It loads receivable settings when
 * any sales-out record is present and gathers BOTP link pairs for the non-red records. It then
 * sends each record to resolveSelWFRecords (red types) or to the per-record resolveWFRecords
 * (other AP/AR types). Both builders fill one shared map whose value is a CommonParam holding
 * "disposeList" plus a businessInfo id list, and the sales-out noupdjoinqty flag depends on state
 * that only prepareValidateData sets.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.helper.VerifyRelationHelper;
import kd.mpscmm.mscommon.writeoff.common.util.BotpLinkHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.PreInvoiceVerifyHelper;

/**
 * 事务核销ext-回写核销记录至源单基类
 */
public class AbstractWriteBackBillByMService {
	protected static final Log logger = LogFactory.getLog(AbstractWriteBackBillByMService.class);

	/**
	 * 各组织的应收参数ar_005
	 */
	private Map<Long, Object> confirmParams = new HashMap<>(8);
	/**
	 * 应收-物流出库核销配置开关
	 */
	private static boolean enableArSaloutVerify = false;

	/**
	 * Records whose type is accepted by neither isRedWriteOff nor isAPARNotRedWriteOff add nothing
	 * to the result, and an empty list returns an empty map.
	 */
	protected Map<Long, Object[]> resolveWFRecords(List<DynamicObject> records) {
		Map<Long, Object[]> paramMap = new HashMap<>(16);

		// 应收-物流出库获取影响核销数量先决条件参数
		for (DynamicObject record : records) {
			Long writeTypeId = record.getLong("writeofftypeid_id");
			// prepareValidateData scans the whole list itself, so one call covers every sales-out
			// record and the break stops repeated parameter loads.
			if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0) {
				prepareValidateData(records);
				break;
			}
		}

		//获取关联BOTP关联后的返回（按 主单实体#关联单据实体 分组关联单据）
		Map<String, Set<Long>> arAPAssBillIds = new HashMap<>(16);
		// Stays false when no record is a non-red AP/AR type, which skips the BOTP lookup loop
		// below.
		boolean aparNotRedWriteOff = false;
		for (DynamicObject record : records) {
			Long writeTypeId = record.getLong("writeofftypeid_id");
			if (isAPARNotRedWriteOff(writeTypeId)) {
				aparNotRedWriteOff = true;
				//获取主单实体
				String mainBillentityKey = record.getDynamicObject("billtype").getPkValue().toString();

				//获取关联单据实体
				DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
				for (DynamicObject entryVO : entry) {
					Long assBillId = entryVO.getLong("e_billid");
					String assBillEntityKey = entryVO.getDynamicObject("e_billtype").getPkValue().toString();
					// For example, a record with billtype key A and entries of type B with bill
					// ids 1 and 2 and type C with id 3 yields "A#B" -> {1, 2} and "A#C" -> {3}.
					// Repeated ids collapse in the set.
					arAPAssBillIds.computeIfAbsent(mainBillentityKey + "#" + assBillEntityKey, k -> new HashSet<>(16)).add(assBillId);
				}
			}
		}
		Set<String> srcBillid2TargetBillidSet = new HashSet<>(2);
		if (aparNotRedWriteOff) {
			for (Map.Entry<String, Set<Long>> assBillIds : arAPAssBillIds.entrySet()) {
				// The split relies on entity keys holding no '#'. Index 0 is the main entity and
				// index 1 the associated entity, passed to the lookup after the associated bill
				// ids.
				String[] entityKeys = assBillIds.getKey().split("#");
				srcBillid2TargetBillidSet.addAll(
						BotpLinkHelper.findSrcBillid2TargetBillidSet(assBillIds.getValue().toArray(new Long[0]), entityKeys[1], entityKeys[0]));
			}
		}

		for (DynamicObject record : records) {
			Long writeTypeId = record.getLong("writeofftypeid_id");

			// The red check runs first, so a type id that both predicates accept is built as a
			// flat red row set.
			if (isRedWriteOff(writeTypeId)) {
				//退货核销
				resolveSelWFRecords(paramMap, record, writeTypeId);
			} else if (isAPARNotRedWriteOff(writeTypeId)) {
				//非退货核销
				resolveWFRecords(paramMap, record, writeTypeId, srcBillid2TargetBillidSet);
			}
		}

		return paramMap;
	}

	/**
	 * True for four type ids. These records go to resolveSelWFRecords, and their confirmamt is
	 * forced to zero in both builders.
	 */
	protected boolean isRedWriteOff(Long writeTypeId) {
		return WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK.compareTo(writeTypeId) == 0
				|| WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED.compareTo(writeTypeId) == 0;
	}

	/**
	 * True for the non-red types whose entries feed the BOTP link lookup and which get one nested
	 * row per record.
	 */
	protected boolean isAPARNotRedWriteOff(Long writeTypeId) {
		return WriteOffTypeObjConst.WFTYPE_PURIN.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_PURRECIVE.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.HXLB_SIMPLE_OM_RED.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_OMCMPLIN.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK.compareTo(writeTypeId) == 0
				|| WriteOffTypeIdConst.HXLB_OM_PUR.compareTo(writeTypeId) == 0
				|| WriteOffTypeIdConst.OM_AP_FINAPBILL.compareTo(writeTypeId) == 0
				|| WriteOffTypeIdConst.HXLB_SIMPLE_OM.compareTo(writeTypeId) == 0;
	}

	/**
	 * Covers the payable-side types, both red and non-red.
	 */
	protected boolean isAPWriteOff(Long writeTypeId) {
		return WriteOffTypeObjConst.WFTYPE_PURIN.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_AP_REDBACK.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_PURRECIVE.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_OMCMPLIN.compareTo(writeTypeId) == 0
				|| WriteOffTypeIdConst.HXLB_OM_PUR.compareTo(writeTypeId) == 0
				|| WriteOffTypeIdConst.HXLB_SIMPLE_OM.compareTo(writeTypeId) == 0
				|| WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED.compareTo(writeTypeId) == 0;
	}

	/**
	 * Covers only sales-out and its red type.
	 */
	protected boolean isARWriteOff(Long writeTypeId) {
		return WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0
				|| WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK.compareTo(writeTypeId) == 0;
	}

	/**
	 * Emits flat rows: one disposeList row for the record, then one more per entry. businessInfo
	 * receives the record id, the bill id, then each entry's bill id, so a record with two entries
	 * adds three rows and four ids.
	 */
	protected void resolveSelWFRecords(Map<Long, Object[]> paramMap,
	                                   DynamicObject record, Long writeTypeId) {
		// The container is created on the first record of a type, and later records of that type
		// append to the same two lists.
		Object[] params = paramMap.get(writeTypeId);
		if (params == null) {
			CommonParam ecParam = new CommonParam();
			List<Map<String, Object>> disposeList = new ArrayList<>(16);
			ecParam.put("disposeList", disposeList);
			List<String> businessInfo = new ArrayList<>(16);

			params = new Object[] {ecParam, businessInfo};
			paramMap.put(writeTypeId, params);
		}

		List<Map<String, Object>> disposeList = (List<Map<String, Object>>)((CommonParam)params[0]).get("disposeList");
		List<String> businessInfo = (List<String>) params[1];

		Map<String, Object> rowMap = new HashMap<>(16);
		//businessInfo.add(集合中的单据ID顺序为：主单记录ID、主单ID)
		businessInfo.add(record.getString("id"));
		businessInfo.add(record.getString("billid"));

		rowMap.put("entity", record.getDynamicObject("billtype").getPkValue()); // 单据类型
		rowMap.put("orgid", record.getDynamicObject("org").getPkValue()); //财务组织
		rowMap.put("pk", record.getLong("billid")); //单据Id
		rowMap.put("billno", record.getString("billno")); //单据编号
		rowMap.put("entrypk", record.getLong("billentryid")); //单据分录Id
		rowMap.put("measureunit", record.getDynamicObject("measureunit").getPkValue()); //单位
		rowMap.put("verifyqty", record.getBigDecimal("verifyqty")); //核销数量
		rowMap.put("verifybaseqty", record.getBigDecimal("verifybaseqty")); //核销基本单位数量
		// Any verify type other than "auto", including null, marks the rows as needing remainder
		// handling.
		boolean needDisposeRemain = !"auto".equals(record.getString("verifytype"));
		rowMap.put("needDisposeRemain", needDisposeRemain);
		// Uses the sign of verifyqty here, whereas the per-record builder uses the sign of
		// verifybaseqty.
		rowMap.put("verifyrelation", VerifyRelationHelper.getVerifyRelationByWriteOffTypeId(writeTypeId,
				record.getBigDecimal("verifyqty").signum())); //核销关系
		rowMap.put("verifytype", record.getString("verifytype"));

		rowMap.put("verifyamt", record.getBigDecimal("verifytaxamount")); //本次核销含税金额
		rowMap.put("verifyamtnotax", record.getBigDecimal("verifyamount")); //本次核销无税金额
		rowMap.put("iswrittenoffverify", false);
		if (isRedWriteOff(writeTypeId)) {
			rowMap.put("confirmamt", BigDecimal.ZERO);
		} else {
			rowMap.put("confirmamt", record.getBigDecimal("verifyamount"));//发票确认金额
		}
		rowMap.put("ismscommon", true); //通用标记
		disposeList.add(rowMap);

		// Entry rows carry the main record's org, verify type and relation, and only their bill,
		// unit, quantity and amount fields come from the entry.
		DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
		for (DynamicObject entryVO : entry) {
			businessInfo.add(entryVO.getString("e_billid"));
			Map<String, Object> entryRowMap = new HashMap<>(16);
			entryRowMap.put("entity", entryVO.getDynamicObject("e_billtype").getPkValue()); // 单据类型
			entryRowMap.put("orgid", record.getDynamicObject("org").getPkValue()); //财务组织
			entryRowMap.put("pk", entryVO.getString("e_billid")); //单据Id
			entryRowMap.put("billno", entryVO.getString("e_billno")); //单据编号
			entryRowMap.put("entrypk", entryVO.getLong("e_billentryid")); //单据分录Id
			entryRowMap.put("measureunit", entryVO.getDynamicObject("e_measureunit").getPkValue()); //单位
			entryRowMap.put("verifyqty", entryVO.getBigDecimal("e_verifyqty")); //核销数量
			entryRowMap.put("verifybaseqty", entryVO.getBigDecimal("e_verifybaseqty")); //核销基本单位数量

			entryRowMap.put("needDisposeRemain", needDisposeRemain);
			entryRowMap.put("verifyrelation",
					VerifyRelationHelper.getVerifyRelationByWriteOffTypeId(writeTypeId, record.getBigDecimal("verifyqty").signum())); //核销关系
			entryRowMap.put("verifytype", record.getString("verifytype"));

			entryRowMap.put("verifyamt", entryVO.getBigDecimal("e_verifytaxamount")); //本次核销含税金额
			entryRowMap.put("verifyamtnotax", entryVO.getBigDecimal("e_verifyamount")); //本次核销无税金额
			if (isRedWriteOff(writeTypeId)) {
				entryRowMap.put("confirmamt", BigDecimal.ZERO);
			} else {
				rowMap.put("confirmamt", entryVO.getBigDecimal("e_verifyamount"));//发票确认金额
			}
			entryRowMap.put("ismscommon", true);
			disposeList.add(entryRowMap);
		}
	}

	/**
	 * Emits one disposeList row per record, with the entries nested as maps under "asstdata"
	 * instead of as separate rows. businessInfo gets the record id, the bill id, then each entry's
	 * bill id, in that order.
	 */
	protected void resolveWFRecords(Map<Long, Object[]> paramMap, DynamicObject record, Long writeTypeId,
	                                Set<String> srcBillid2TargetBillidSet) {

		Object[] params = paramMap.get(writeTypeId);
		if (params == null) {
			CommonParam ecParam = new CommonParam();
			List<Map<String, Object>> disposeList = new ArrayList<>(16);
			ecParam.put("disposeList", disposeList);
			List<String> businessInfo = new ArrayList<>(16);

			params = new Object[] {ecParam, businessInfo};
			paramMap.put(writeTypeId, params);
		}

		List<Map<String, Object>> disposeList = (List<Map<String, Object>>)((CommonParam)params[0]).get("disposeList");
		List<String> businessInfo = (List<String>) params[1];

		Map<String, Object> rowMap = new HashMap<>(16);
		//businessInfo.add(集合中的单据ID顺序为：主单记录ID、主单ID)
		businessInfo.add(record.getString("id"));
		Long mainBillId = record.getLong("billid");
		businessInfo.add(mainBillId.toString());
		String mainBillentityKey = record.getDynamicObject("billtype").getPkValue().toString();

		rowMap.put("recordid", record.getLong("id")); // 单据记录ID
		rowMap.put("entity", mainBillentityKey); // 单据类型
		rowMap.put("orgid", record.getDynamicObject("org").getPkValue()); //财务组织
		rowMap.put("pk", mainBillId); //单据Id
		rowMap.put("billno", record.getString("billno")); //单据编号
		rowMap.put("entrypk", record.getLong("billentryid")); //单据分录Id
		rowMap.put("measureunit", record.getDynamicObject("measureunit").getPkValue()); //单位
		rowMap.put("verifyqty", record.getBigDecimal("verifyqty")); //核销数量
		rowMap.put("verifybaseqty", record.getBigDecimal("verifybaseqty")); //核销基本单位数量
		boolean needDisposeRemain = !"auto".equals(record.getString("verifytype"));
		rowMap.put("needDisposeRemain", needDisposeRemain);
		// The relation is chosen from the sign of verifybaseqty.
		rowMap.put("verifyrelation", VerifyRelationHelper.getVerifyRelationByWriteOffTypeId(writeTypeId,
				record.getBigDecimal("verifybaseqty").signum())); //核销关系
		rowMap.put("verifytype", record.getString("verifytype"));
		rowMap.put("verifyamt", record.getBigDecimal("verifytaxamount")); //本次核销含税金额
		rowMap.put("verifyamtnotax", record.getBigDecimal("verifyamount")); //本次核销无税金额

		List<Map<String, Object>> asstDataList = new ArrayList<>(16);
		Map<String, Object> asstData;

		DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
		rowMap.put("iswrittenoffverify", false);
		// Red types confirm zero. Otherwise the first entry's untaxed amount is used. With no
		// entries, the confirmamt key is left absent.
		if (isRedWriteOff(writeTypeId)) {
			rowMap.put("confirmamt", BigDecimal.ZERO);
		} else if (entry.size() >= 1) {
			rowMap.put("confirmamt", entry.get(0).getBigDecimal("e_verifyamount"));//发票确认金额
		}
		rowMap.put("ismscommon", true); // 通用处理标记

		// Only sales-out records collect their ar_revcfmbill entry ids. For all other types an
		// empty array is passed to the lookup below.
		List<Long> revcfmBillIds = new ArrayList<>(8);
		if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0) {
			for (DynamicObject entryVO : entry) {
				String assBillEntityKey = entryVO.getDynamicObject("e_billtype").getPkValue().toString();
				if ("ar_revcfmbill".equals(assBillEntityKey)) {
					revcfmBillIds.add(entryVO.getLong("e_billid"));
				}
			}
		}
		// Keyed by ar_revcfmbill id. Whether an entry's bill id is a key here decides its hasfinar
		// flag.
		Map<Long, List<Long>> revcfmUpBillMaps =
				BOTPHelper.loadNearUpBillIds("ar_revcfmbill", "ar_finarbill", revcfmBillIds.toArray(new Long[0]));
		boolean hasChargeOffFiled = false;
		// The property check on the first entry's entity type decides, for all entries of this
		// record, whether the two written-off flags are copied.
		if (!entry.isEmpty() && entry.get(0).getDataEntityType().getProperties().containsKey("e_iswrittenoff")) {
			// 判断实体是否有控制提前核销属性
			hasChargeOffFiled = true;
		}
		for (DynamicObject entryVO : entry) {
			Long assBillId = entryVO.getLong("e_billid");

			// 获取关联单据实体
			String assBillEntityKey = entryVO.getDynamicObject("e_billtype").getPkValue().toString();
			businessInfo.add(assBillId.toString());

			asstData = new HashMap<>(16);
			asstData.put("asstentity", assBillEntityKey); // 单据类型
			asstData.put("asstpk", assBillId); //单据Id
			asstData.put("asstbillno", entryVO.getString("e_billno")); //单据编号
			asstData.put("asstentrypk", entryVO.getLong("e_billentryid")); //单据分录Id
			asstData.put("asstmeasureunit", entryVO.getDynamicObject("e_measureunit").getPkValue()); //单位
			asstData.put("asstverifyqty", entryVO.getBigDecimal("e_verifyqty")); //核销数量
			asstData.put("asstverifybaseqty", entryVO.getBigDecimal("e_verifybaseqty")); //核销基本单位数量
			asstData.put("asstverifyamount", entryVO.getBigDecimal("e_verifytaxamount")); //本次核销含税金额
			asstData.put("asstverifyamtnotax", entryVO.getBigDecimal("e_verifyamount")); //本次核销无税金额
			if (revcfmUpBillMaps.containsKey(assBillId)) {
				asstData.put("hasfinar", Boolean.TRUE);
			} else {
				asstData.put("hasfinar", Boolean.FALSE);
			}
			if (hasChargeOffFiled) {
				asstData.put("ischargeoff", entryVO.getBoolean("e_iswrittenoff"));
				asstData.put("hadchargeoff", entryVO.getBoolean("e_hadwrittenoff"));
			}
			asstDataList.add(asstData);

			// Rewritten on every pass, so the kept value is the one for the final entry, and with
			// no entries the key is not set. For example, main bill 10 and entry bill 20 look up
			// "10#20".
			rowMap.put("isbotp", srcBillid2TargetBillidSet.contains(mainBillId + "#" + assBillId));
		}
		// For the revenue-confirm red type, the main record itself is appended as one more
		// associated entry, after the real entries.
		if (WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK.compareTo(writeTypeId) == 0) {
			asstData = new HashMap<>(16);
			asstData.put("asstentity", mainBillentityKey); // 单据类型
			asstData.put("asstpk", mainBillId); //单据Id
			asstData.put("asstbillno", record.getString("billno")); //单据编号
			asstData.put("asstentrypk", record.getLong("billentryid")); //单据分录Id
			asstData.put("asstmeasureunit", record.getDynamicObject("measureunit").getPkValue()); //单位
			asstData.put("asstverifyqty", record.getBigDecimal("verifyqty")); //核销数量
			asstData.put("asstverifybaseqty", record.getBigDecimal("verifybaseqty")); //核销基本单位数量
			asstData.put("asstverifyamount", record.getBigDecimal("verifytaxamount")); //本次核销含税金额
			asstData.put("asstverifyamtnotax", record.getBigDecimal("verifyamount")); //本次核销无税金额
			asstDataList.add(asstData);
		}

		rowMap.put("asstdata", asstDataList); // 其他实体记录

		// Set only for sales-out records that have an org. Other records never carry the key.
		if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0) {
			DynamicObject org = record.getDynamicObject("org");
			if (org != null) {
				Object confirmValue = confirmParams.get(org.getLong("id"));
				// With the switch on and the org's ar_005 value false, the result is TRUE. With
				// the switch off, ar_005 true, or the org absent from confirmParams (e.g.
				// prepareValidateData never ran), the result is FALSE.
				if (confirmValue == null || (Boolean)confirmValue || !enableArSaloutVerify) {
					rowMap.put("noupdjoinqty", Boolean.FALSE);
				} else {
					rowMap.put("noupdjoinqty", Boolean.TRUE);
				}
			}
		}

		disposeList.add(rowMap);
	}

	/**
	 * 初始化校验数据
	 */
	private void prepareValidateData(List<DynamicObject> records) {
		// Collects the org ids of sales-out records only, skipping records without an org. The
		// same org may appear more than once.
		List<Long> orgIds = new ArrayList<>(8);
		for (DynamicObject record : records) {
			Long writeTypeId = record.getLong("writeofftypeid_id");
			if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0) {
				DynamicObject org = record.getDynamicObject("org");
				if (org != null) {
					orgIds.add(org.getLong("id"));
				}
			}
		}
		// Replaces the whole map rather than merging, so orgs from an earlier batch are dropped.
		confirmParams = PreInvoiceVerifyHelper.batchGetAppParameter(Boolean.TRUE, orgIds, "ar_005");
		// The field is static, so each call resets the switch for every instance of this class,
		// not only the current one.
		enableArSaloutVerify = PreInvoiceVerifyHelper.enablePreOriginalWfConfig(false);
	}
}
