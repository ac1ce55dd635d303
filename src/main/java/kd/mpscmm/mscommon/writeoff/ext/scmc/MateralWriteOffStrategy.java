package kd.mpscmm.mscommon.writeoff.ext.scmc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.enums.PrecisionAccountEnum;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>功能描述</p>  委外管理整体核销<br>
 *
 */
public class MateralWriteOffStrategy extends AbstractWriteOffStrategy {
	private static final Log logger = LogFactory.getLog(MateralWriteOffStrategy.class);

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OM_OUT);
	}

	/**
	 * 数量核销策略涉及比例计算，因此各单据需要补充额外字段用于计算比例
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		// Extra fields each bill needs here: the material key parts, unit precision and rounding
		// mode, the main entry id passed to the ratio service, and the inbound completion flag.
		Map<String, Set<String>> map = new HashMap<>(8);
		//采购委外订单基本属性
		Set<String> omproorderFileds = new HashSet<>(16);
		omproorderFileds.add("billentry.material.masterid");
		omproorderFileds.add("billentry.configuredcode");
		omproorderFileds.add("billentry.auxpty");
		omproorderFileds.add("billentry.mversion");
		omproorderFileds.add("billentry.baseunit.precision");
		omproorderFileds.add("billentry.baseunit.precisionaccount");
		omproorderFileds.add("billentry.mainbillentryid");
		map.put("im_mdc_omproorder", omproorderFileds);
		//委外供料单基本属性
		Set<String> omfeedorderFileds = new HashSet<>(16);
		omfeedorderFileds.add("billentry.material.masterid");
		omfeedorderFileds.add("billentry.configuredcode");
		omfeedorderFileds.add("billentry.auxpty");
		omfeedorderFileds.add("billentry.mversion");
		omfeedorderFileds.add("billentry.baseunit.precision");
		omfeedorderFileds.add("billentry.baseunit.precisionaccount");
		map.put("im_mdc_omfeedorder",omfeedorderFileds);

		//委外入库单基本属性
		Set<String> ominbillFileds = new HashSet<>(16);
		ominbillFileds.add("billentry.completewriteoff");
		ominbillFileds.add("billentry.material.masterid");
		ominbillFileds.add("billentry.configuredcode");
		ominbillFileds.add("billentry.auxpty");
		ominbillFileds.add("billentry.mversion");
		ominbillFileds.add("billentry.baseunit.precision");
		ominbillFileds.add("billentry.baseunit.precisionaccount");
		ominbillFileds.add("billentry.mainbillentryid");
		ominbillFileds.add("billentry.outunverifybaseqty");
		map.put("im_mdc_ominbill",ominbillFileds);
		return map;
	}
	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues){
		// 委外入库单队列非空 && （采购委外订单 || 供料单队列非空） 则可存在核销对象
		boolean isCanWriteOff = !candidateQueues.get(0).isEmpty() && (!candidateQueues.get(1).isEmpty() || !candidateQueues.get(2).isEmpty());
		if (isCanWriteOff) {
			logger.info("不存在可配对的核销对象");
			return false;
		}
		logger.info("存在可配对的核销对象");
		return true;
	}

	/**
	 * 委外整体核销策略
	 * 1、数量核销时,需要按照各个单据的用料比例折算各个物料的核销数量以用做核销
	 * 2、同一物料的核销数量不能大于按配比计算出的核销数量
	 */
	@Override
	public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
		logger.info("挑出核销对象");

		Map<String, BigDecimal[]> materialPropor = new HashMap<>();//标准用量和生产用量
		//入库单完全核销，直接将对方单据逻辑投料数也核销掉
		boolean isWhole = isWholedWriteOff(candidateQueues);
		logger.info("完全核销:"+isWhole);
		BigDecimal needWriteOffNumber = countWriteOffNumber(candidateQueues, materialPropor);
		logger.info("核销物料比例："+ JSONObject.toJSONString(materialPropor));
		//materialPropor如果为空且非完全核销则核销不执行
		if (MapUtils.isEmpty(materialPropor) && !isWhole) {//物资编码没有对应用料比例
			// Null means nothing is selected this round.
			return null;
		}
		logger.info(String.format("本次核销数量为:%s", needWriteOffNumber));
		if ((null == needWriteOffNumber || BigDecimal.ZERO.compareTo(needWriteOffNumber) == 0) && !isWhole) {//没有找到对应的核销数量
			return null;
		}

		List<IWriteOffQueue> selectedQueues = new ArrayList<>(10);
		// Shared across all queues, so order and feed entries of the same material draw on one
		// running total.
		Map<Object,BigDecimal> materialQty = new HashMap<>();//物料和已归集数量集合
		// Defaults used until a head object supplies its unit precision. After that the last value
		// read carries over to later objects.
		int precision = 2;//精度小数位（子项单位精度中定义的小数位）
		int precisionaccount = 2;//精度取值方式（子项单位精度中定义的精度取值方式）
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			if (isWhole) {
				// In whole mode each queue is handed to pollQueue as-is. needWriteOffNumber may be
				// zero here.
				IWriteOffQueue writeOffQueue = candidateQueue.pollQueue(isWhole, needWriteOffNumber);
				selectedQueues.add(writeOffQueue);
			} else {
				BigDecimal sumPolledNumber = BigDecimal.ZERO;//已归集投料数量
				IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
				while (candidateQueue.size() > 0) {//队列为空则跳出
					WriteOffObjectBase writeOffObject = candidateQueue.peek();
					WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
					String billType = writeOffBillConfig.getBillType();
					if (StringUtils.isNotEmpty(billType) && ("im_mdc_omproorder".equals(billType)
							|| "im_mdc_omfeedorder".equals(billType))) {
						//入库单配对采购委外订单、供料单
						StringBuilder keyStrBuilder = new StringBuilder();
						Object material = writeOffObject.getValue("material.masterid");
						keyStrBuilder.append(material);
						appendKey(keyStrBuilder,writeOffObject,"configuredcode");
						appendKey(keyStrBuilder,writeOffObject,"auxpty");
						appendKey(keyStrBuilder,writeOffObject,"mversion");
						String keyStr = keyStrBuilder.toString();
						//获取该物料已归集的用料数量
						BigDecimal materNum = materialQty.get(keyStr);
						if(materNum!=null){
							sumPolledNumber = materNum;//归集的用料数量
						}else {
							sumPolledNumber = BigDecimal.ZERO;//归集的用料数量
						}
						BigDecimal[] proportion = new BigDecimal[2];
						BigDecimal materialNeedWrfNum = BigDecimal.ZERO;//物料当前需要的核销数量
						BigDecimal allowWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject);
						BigDecimal[] materialPr = materialPropor.get(keyStr);//获取物料的用料和生产用量
						if(materialPr!=null) {
							proportion = materialPr;//标准用量，生产用量
							if (writeOffObject.getValue("baseunit.precision") != null) {
								precision = (int) writeOffObject.getValue("baseunit.precision");
							}
							if (writeOffObject.getValue("baseunit.precisionaccount") != null) {
								// Converted through its string form, so any numeric or text value
								// is accepted.
								precisionaccount = Integer.parseInt(writeOffObject.getValue("baseunit.precisionaccount") + "");
							}
							materialNeedWrfNum = getPrecisionPropNumByMult(needWriteOffNumber, proportion, precision, precisionaccount);

						}else {
							sumPolledNumber = BigDecimal.ZERO;//归集的用料数量
							materialNeedWrfNum = allowWriteOffNumber;//物料当前需要的核销数量
						}
						// A material whose target is already met is removed from this round
						// without being selected. This includes objects whose allowed quantity is
						// zero.
						if (sumPolledNumber.compareTo(materialNeedWrfNum) == 0) {
							candidateQueue.poll();
							continue;
						}

						if (sumPolledNumber.add(allowWriteOffNumber).abs().compareTo(materialNeedWrfNum.abs()) <= 0) {//整体核销
							WriteOffObjectBase planWriteOffObject = candidateQueue.poll();
							writeOffQueue.add(planWriteOffObject);
							sumPolledNumber = sumPolledNumber.add(allowWriteOffNumber);
							logger.info(String.format("整体核销出列数量为:%s", allowWriteOffNumber));
						} else {//部分核销

							// Example: target 20, collected 15, allowed 8. The clone takes 5 and
							// the original keeps 3, which is saved with update and then dropped
							// from this round's queue.
							BigDecimal planWriteOffNumber = materialNeedWrfNum.subtract(sumPolledNumber);
							BigDecimal returnWriteOffNumber = allowWriteOffNumber.subtract(planWriteOffNumber);
							WriteOffObjectBase planWriteOffObject = writeOffObject.clone();
							WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
							writeOffQueue.add(planWriteOffObject);
							WriteOffObjectManager.setLogicWriteOffNumber(writeOffObject, returnWriteOffNumber);
							logger.info(String.format("部分核销出列数量为:%s", planWriteOffNumber));
							candidateQueue.update(writeOffObject);
							sumPolledNumber = sumPolledNumber.add(planWriteOffNumber);
							//该物料本次已核销足量，从候选队列移除
							candidateQueue.poll();
						}
						materialQty.put(keyStr,sumPolledNumber);

					} else {//委外入库单
						BigDecimal allowWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject);
						// Inbound objects are taken in queue order until their total reaches
						// needWriteOffNumber.
						if (sumPolledNumber.add(allowWriteOffNumber).abs().compareTo(needWriteOffNumber.abs()) <= 0) {//整体核销
							WriteOffObjectBase planWriteOffObject = candidateQueue.poll();
							writeOffQueue.add(planWriteOffObject);
							sumPolledNumber = sumPolledNumber.add(allowWriteOffNumber);
							logger.info(String.format("整体核销出列数量为:%s", allowWriteOffNumber));
						} else {//部分核销
							// Example: need 100, collected 70, allowed 50. The clone takes 30, and
							// the reduced object (20) stays at the head for the next round.
							BigDecimal planWriteOffNumber = needWriteOffNumber.subtract(sumPolledNumber);//差值用于核销
							BigDecimal returnWriteOffNumber = allowWriteOffNumber.subtract(planWriteOffNumber);
							WriteOffObjectBase planWriteOffObject = writeOffObject.clone();
							WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
							writeOffQueue.add(planWriteOffObject);//部分核销的出列对象
							WriteOffObjectManager.setLogicWriteOffNumber(writeOffObject, returnWriteOffNumber);
							logger.info(String.format("部分核销出列数量为:%s", planWriteOffNumber));
							//更新当前核销对象（剩余不满足核销对象），用于下一次核销
							candidateQueue.update(writeOffObject);


							// Stops at the first partial so later inbound objects are not touched.
							break;
						}
					}
				}
				selectedQueues.add(writeOffQueue);
			}
		}

		return selectedQueues;
	}

	private WriteOffBillConfig getBillConfig(WriteOffObjectBase writeOffObject) {
		return getTypeConfig().getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
	}

	/**
	 * 定义是否完全核销
	 *
	 */
	private boolean isWholedWriteOff(List<IWriteOffQueue> candidateQueues) {
		// When several inbound queues are present, the flag comes from the last inbound head
		// examined.
		boolean isWhole = false;
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			WriteOffObjectBase writeOffObject = writeOffQueue.peek();
			// An empty head is polled away and the queue is skipped.
			if (null == writeOffObject) {
				writeOffQueue.poll();
				continue;
			}

			WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
			String billType = writeOffBillConfig.getBillType();
			if("im_mdc_ominbill".equals(billType)){
				isWhole = (boolean) writeOffObject.getValue("completewriteoff");
				if(isWhole){
					logger.info("委外入库单:", writeOffObject.getPkValue()+"，为完全核销");
				}
			}

		}
		return isWhole;
	}

	/**
	 * 数量核销策略,核销数量为最小配比数量
	 *
	 * @param candidateQueues 在当前核销方案下候选出的候选队列
	 * @param materialPropor 收集各物料用料比例的集合
	 * @return 本次核销数量，无法计算时为0
	 *
	 */
	private BigDecimal countWriteOffNumber(List<IWriteOffQueue> candidateQueues, Map<String, BigDecimal[]> materialPropor) {
		BigDecimal sumWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
		logger.info("materialPropor:"+materialPropor);
		logger.info("candidateQueues.size:"+candidateQueues.size());
		logger.info("candidateQueues:"+candidateQueues);
		Map<String,BigDecimal> materialQty = new HashMap<>();//物料集合
		int precision = 2;//精度小数位（子项单位精度中定义的小数位）
		int precisionaccount = 2;//精度取值方式（子项单位精度中定义的精度取值方式）

		for (IWriteOffQueue writeOffQueue : candidateQueues) {

			WriteOffObjectBase writeOffObject = writeOffQueue.peek();
			if (null == writeOffObject) {
				writeOffQueue.poll();
				continue;
			}
			//获取核销对象的单据类型
			String billType = getBillConfig(writeOffObject).getBillType();
			logger.info("billType:"+billType);
			if ("im_mdc_ominbill".equals(billType)){//入库单数据，按照比例进行匹配

				if (writeOffObject.getValue("baseunit.precision") != null) {
					precision = (int) writeOffObject.getValue("baseunit.precision");
					logger.info("precision:"+precision);
				}
				if (writeOffObject.getValue("baseunit.precisionaccount") != null) {
					logger.info("writeOffObject.baseunit.precisionaccounts是:"+writeOffObject.getValue("baseunit.precisionaccount"));
					precisionaccount = Integer.parseInt(writeOffObject.getValue("baseunit.precisionaccount") + "");
					logger.info("precisionaccount:"+precisionaccount);
				}
				logger.info("开始调用scmc根据组件清单，计算物料对应比例微服务  ");
				logger.info("mainbillentryid:"+writeOffObject.getValue("mainbillentryid"));
				// Only the head object of each inbound queue supplies the main entry id and
				// precision. The ratio map comes from that head alone.
				Map<String, BigDecimal[]> materialPro = calMaterialProportion(writeOffObject.getValue("mainbillentryid"));
				// Returns immediately, so the remaining queues are neither scanned nor cleaned of
				// null heads.
				if (MapUtils.isEmpty(materialPro)){
					logger.info("物料对应的比例为空");
					return BigDecimal.ZERO;
				}

				logger.info("物料对应的比例为："+ JSONObject.toJSONString(materialPro));
				materialPropor.putAll(materialPro);
				JSONObject.toJSONString(materialPropor);
			}
			BigDecimal thisSumWriteOffNumber = writeOffQueue.getSumWriteOffNumber();//当前队列的可核销数量
			logger.info("thisSumWriteOffNumber:"+thisSumWriteOffNumber);

			//汇总非入库单各物料的核销数量
			if(!"im_mdc_ominbill".equals(billType)) {
				List<WriteOffObjectBase> writeOffObjList = writeOffQueue.peekAll();
				for (WriteOffObjectBase writeOffobj:writeOffObjList){
					StringBuilder keyStr = new StringBuilder();
					Object  materialPk = writeOffobj.getValue("material.masterid");
					logger.info("materialPk:"+materialPk);
					keyStr.append(materialPk);
					appendKey(keyStr,writeOffobj,"configuredcode");
					appendKey(keyStr,writeOffobj,"auxpty");
					appendKey(keyStr,writeOffobj,"mversion");
					BigDecimal materialWriteOffNumber = writeOffobj.getWriteOffNumber();//核销数量
					logger.info("materialWriteOffNumber:"+materialWriteOffNumber);
					String key = keyStr.toString();
					logger.info("key:"+key);
					BigDecimal materiaNum = materialQty.get(key);
					logger.info("materiaNum:"+materiaNum);
					if(materiaNum !=null){
						materialQty.put(key,materialWriteOffNumber.add(materiaNum));
					}else {
						materialQty.put(key,materialWriteOffNumber);
					}

				}
				continue;
			}
			sumWriteOffNumber = thisSumWriteOffNumber;

		}
		//按用料比例折算核销数量
		if (MapUtils.isEmpty(materialPropor)) {
			return BigDecimal.ZERO;
		}
		for (Map.Entry<String, BigDecimal[]> entry : materialPropor.entrySet()){
			String mapKey = String.valueOf(entry.getKey());
			logger.info("mapKey:"+mapKey);
			BigDecimal[] numProp = entry.getValue();
			logger.info("materialQty:"+materialQty);
			// Every material in the ratio map must have a collected quantity on the order or feed
			// side. If one is missing, the whole round gets zero.
			if(!materialQty.containsKey(mapKey)){
				return BigDecimal.ZERO;
			}
			BigDecimal thisSumWriteOffNumber = getPrecisionPropNum(materialQty.get(mapKey), numProp,precision,precisionaccount);
			logger.info("thisSumWriteOffNumber:"+thisSumWriteOffNumber);
			// Magnitudes are compared so negative quantities still yield the smallest ratio-based
			// amount. Example: inbound total 100, material A collected 50 with ratio {2, 10} gives
			// 50*10/2 = 250, so 100 stays.
			if (thisSumWriteOffNumber.abs().compareTo(sumWriteOffNumber.abs()) < 0) {//取核销物料中最少的数量
				sumWriteOffNumber = thisSumWriteOffNumber;
				logger.info("sumWriteOffNumber:"+sumWriteOffNumber);
			}
		}

		logger.info("本次核销数量："+sumWriteOffNumber);
		return sumWriteOffNumber;
	}

	/**
	 * 调用服务计算物料对应比例
	 *
	 * @param id 主单据分录id
	 * @return 物料与用料比例的集合
	 */
	private Map<String, BigDecimal[]> calMaterialProportion(Object id) {
		// The service result is cast unchecked. Its keys must match the keys built with appendKey,
		// and each value holds [0] standard usage and [1] production quantity.
		return (Map<String, BigDecimal[]>) DispatchServiceHelper.invokeBizService(
				"scmc", "im",
				"MdcCalMaterialQtyService", "claMaterialforpurOrder", new Object[]{id});
	}

	/**
	 * 应用精度和取值方式
	 *
	 * @param num 需计算的数量
	 * @param numProp 用料数量与生产数量的比例
	 * @param precision  精度值
	 * @param precisionaccount 取值方式
	 * @return 折算后的数量
	 */
	private BigDecimal getPrecisionPropNum(BigDecimal num, BigDecimal[] numProp, int precision, int precisionaccount) {
        // Turns a material quantity into a finished-goods quantity, num * [1] / [0]. Example: 50 *
        // 10 / 2 = 250.
        BigDecimal result = num.multiply(numProp[1]).divide(numProp[0], precision,
        		PrecisionAccountEnum.getEnumByVal(precisionaccount));//应用精度相当于 保留*位小数
        // Any zero result, such as 0.00, is returned as plain ZERO.
        return result.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : result;
    }
	/**
	 * 应用精度和取值方式
	 *
	 * @param num 需计算的数量
	 * @param numProp 用料数量与生产数量的比例
	 * @param precision  精度值
	 * @param precisionaccount 取值方式
	 * @return 折算后的数量
	 */
	private BigDecimal getPrecisionPropNumByMult(BigDecimal num, BigDecimal[] numProp, int precision, int precisionaccount) {
        // The inverse of getPrecisionPropNum, num * [0] / [1]. Example: 100 finished with ratio
        // {2, 10} needs 20 of the material.
        BigDecimal result = num.multiply(numProp[0]).divide(numProp[1], precision,
        		PrecisionAccountEnum.getEnumByVal(precisionaccount));//应用精度相当于 保留*位小数
        return result.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : result;
    }

	/**
	 * Both quantity methods and the ratio map rely on this key format. A blank, "0" or "0L" value
	 * adds nothing, so a zero id and an absent value produce the same key.
	 */
	private static void appendKey(StringBuilder keyStr, WriteOffObjectBase writeOffObject, String field) {
        Object dymObj = writeOffObject.getValue(field);
		logger.info("dymObj:"+dymObj);
		if (ObjectUtils.isNotEmpty(dymObj) && !"0".equals(dymObj.toString()) && !"0L".equals(dymObj.toString())) {

			logger.info("dymObj:"+dymObj);
            keyStr.append(",").append(dymObj);
			logger.info("AAkeyStr:"+keyStr);
		}
    }

}
