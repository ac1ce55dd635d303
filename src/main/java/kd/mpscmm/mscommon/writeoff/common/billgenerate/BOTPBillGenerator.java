/*
 * Pushes a source bill to a target bill type through bill conversion and wraps the outcome in a
 * GenerateResult.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.mpscmm.mscommon.writeoff.common.helper.BotpPushHelper;

/**
 * 通过单据转换（BOTP）下推生成单据
 */
public class BOTPBillGenerator {

    public GenerateResult generateBill(GenerateBillArgs args) {
        // 未指定转换规则时按源单到目标单的默认规则
        String ruleId = StringUtils.isEmpty(args.getBotpRule()) ? null : args.getBotpRule();
        ConvertOperationResult result = BotpPushHelper.botpGenetateTargetBillByResult(args, args.getTagBillType(), ruleId);
        // A failed conversion reports its message with the per-bill reports appended.
        if (!result.isSuccess()) {
            return GenerateResult.fail(result.getMessage() + result.getBillReports());
        }
        List<DynamicObject> bills = BotpPushHelper.getTargetObjectWithRefence(result);
        // A conversion can succeed yet produce no target bills; that also counts as a failure,
        // reported with the message only.
        if (bills == null || bills.isEmpty()) {
            return GenerateResult.fail(result.getMessage());
        }
        return GenerateResult.success(bills);
    }
}
