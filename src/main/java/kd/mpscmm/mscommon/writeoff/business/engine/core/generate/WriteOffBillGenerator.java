/*
 * Generates target bills from write-off objects through BOTP conversion and tracks which
 * source-to-target conversions succeeded. generate keys each request by the source bill type plus
 * the target bill type and skips keys that already succeeded. It then takes the entry name from
 * the write-off field key and hands off to dealAutoGenerator, which runs BOTPBillGenerator with
 * parameters supplied by plugins. A success returns an AutoBill that describes the new bills,
 * while a failure returns null and keeps its message. The key sets and the message list live on
 * the instance, so check compares them after all the generate calls of a batch.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.AutoGeneratorParam;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.BOTPBillGenerator;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.GenerateBillArgs;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.GenerateResult;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @Description 生成单据
 */
public class WriteOffBillGenerator {

	private static final Log logger = LogFactory.getLog(WriteOffBillGenerator.class);

	//成功生成key
	private Set<String> successKeys = new HashSet<>(8);

	//所有生成key
	private Set<String> allKeys = new HashSet<>(8);

	//失败信息
	private List<String> errorMessages = new ArrayList<>(16);

	/**
	 * Example: source type A and target type B give the key "AB". Once "AB" has succeeded, later
	 * calls with that pair return null without generating again. A key that failed stays in
	 * allKeys, so a retry that succeeds can still balance check.
	 */
	public AutoBill generate(AutoGeneratorParam param) {
		String key = param.getBotp().getSrcBillType() + param.getBotp().getTargetBillType();
		if (successKeys.contains(key)) {
			return null;
		}
		allKeys.add(key);
		String entry = getWfObjectMainField(param.getWriteOffObjects(), param.getTypeConfig());
		return dealAutoGenerator(param.getWriteOffObjects(), param.getTypeConfig(), entry, param.getBotp());
	}

	/**
	 * 校验是否都生成成功
	 */
	public void check() {
		// Counts are compared, not contents. Each attempted key enters allKeys but only successful
		// ones enter successKeys, so a gap means some conversion never succeeded. The exception
		// text then includes all the collected failure messages.
		if (successKeys.size() != allKeys.size()) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("核销生成单据失败，原因为:%s", "WriteOffBillGenerator_0", "mpscmm-mscommon-writeoff"), errorMessages));
		}
	}

	/**
	 * 获取明细
	 */
	private String getWfObjectMainField(List<WriteOffObjectBase> writeOffObjects, WriteOffTypeConfig typeConfig) {
		// The list must not be empty: the first object's bill entity primary key, cast to Long,
		// selects the bill config.
		WriteOffBillConfig writeOffBillConfig = typeConfig
				.getBillConfigsById((Long) writeOffObjects.get(0).getWfBillEntity().getPkValue());
		String writeOffBillMainField = writeOffBillConfig.getWriteOffColumnConfig().getWriteOffFieldKey();
		// Example: "entryentity.qty" splits into two parts and yields "entryentity", and "a.b.c"
		// yields "b". A key with no dot leaves entry null.
		String[] fields = writeOffBillMainField.split("\\.");
		String entry = null;
		if (fields.length > 1) {
			entry = fields[fields.length - 2];
		}
		return entry;
	}

	private AutoBill dealAutoGenerator(List<WriteOffObjectBase> writeOffObjects, WriteOffTypeConfig typeConfig,
			String entry, BillBotpConfig botp) {
		// try-with-resources closes the trace span on both the success branch and the failure
		// branch.
		try (TraceSpan tracer = Tracer.create("WriteOffBillGenerator", "dealAutoGenerator")) {
			String targetBillTypeKey = botp.getTargetBillAlias();
			// The target bill config is looked up by the BOTP target alias, not by the target bill
			// type.
			WriteOffBillConfig billConf = typeConfig.getBillConf(targetBillTypeKey);
			WriteOffColumnConfig writeOffColumnConfig = billConf.getWriteOffColumnConfig();
			WriteOffObjectBase writeOffBill = writeOffObjects.get(0);
			// The first write-off object is passed as the main source, and the full list is passed
			// alongside it.
			GenerateBillArgs args = new GenerateBillArgs(writeOffBill, botp.getTargetBillType(), botp.getBotpRule(),
					entry, writeOffColumnConfig, writeOffObjects);
			// Plugin-supplied parameters are added to the args before generation runs.
			Map<String, String> paramMap = WfPluginExtFactory.botpParams(writeOffObjects, typeConfig);
			args.addParam(paramMap);
			GenerateResult generateResult = new BOTPBillGenerator().generateBill(args);
			if (generateResult.isSuccess()) {
				// The array is taken from the generated list before setBillIdAndNumber runs on
				// that list.
				DynamicObject[] objs = generateResult.getBill()
						.toArray(new DynamicObject[generateResult.getBill().size()]);
				DynamicObjectUtil.setBillIdAndNumber(generateResult.getBill());

				//封装生成好的单据生效态数据
				AutoBill autoBillData = buildAutoBillData(botp, generateResult, objs);
				//记录成功生成的key
				successKeys.add(args.getSourceBillType() + args.getTagBillType());
				return autoBillData;
			} else {
				// A failure throws nothing here. The message is logged and kept for check, then
				// null is returned, which leaves the key in allKeys only.
				String errorMessage = String.format(ResManager.loadKDString("核销生成单据失败，原因为:%s", "WriteOffBillGenerator_0", "mpscmm-mscommon-writeoff"),
						generateResult.getFailReason());
				logger.info(errorMessage);
				errorMessages.add(errorMessage);
			}
		}
		return null;
	}

	private AutoBill buildAutoBillData(BillBotpConfig botp, GenerateResult generateResult, DynamicObject[] bills) {
		// The bills are wrapped in a list with the flag set to TRUE, and the BOTP settings are
		// copied over. Callers get the target type, alias, rule, filter and need-generate flag
		// along with the bills.
		AutoBill autoBill = new AutoBill(Arrays.asList(bills), Boolean.TRUE);
		autoBill.setBillType(botp.getTargetBillType());
		autoBill.setBillTypeKey(botp.getTargetBillAlias());
		autoBill.setBotpRule(botp.getBotpRule());
		autoBill.setFilterString(botp.getFilterString());
		autoBill.setNeedGenerate(botp.getNeedGenerate());
		return autoBill;
	}

}
