package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.mpscmm.mscommon.writeoff.common.helper.BotpPushHelper;

/**
 * 通过单据转换（BOTP）下推生成单据
 */
public class BOTPBillGenerator {

    public GenerateResult generateBill(GenerateBillArgs args) {
        ConvertOperationResult result = BotpPushHelper.botpGenetateTargetBillByResult(args, args.getTagBillType(),
                args.getBotpRule());
        if (!result.isSuccess()) {
            return GenerateResult.fail(result.getMessage() + result.getBillReports());
        }
        List<DynamicObject> bills = BotpPushHelper.getTargetObjectWithRefence(result);
        if (bills == null || bills.isEmpty()) {
            return GenerateResult.fail(result.getMessage());
        }
        return GenerateResult.success(bills);
    }
}
