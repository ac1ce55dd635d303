package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 核销中的单据操作
 */
public class WfOpServiceHelper {

    private WfOpServiceHelper() {
    }

    /**
     * 以保存操作保存核销自动生成的单据（同一单据类型），无单据时返回 null
     */
    public static OperationResult saveBillOp(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return null;
        }
        // Only bills[0] names the entity, so every bill in the array must share that entity type.
        String entity = bills[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate("save", entity, bills, OperateOption.create());
    }
}
