/*
 * Deletes bills that write-off generated automatically, using the bill ids and bill type from the
 * back-write-off param. It loads the bills once, then runs unaudit, unsubmit and delete in that
 * order, each on the bills whose status is listed for that step. It does not extend
 * AbstractWfKdtxService, so it writes no task log entry.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.AutoBilParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.util.OperationUtil;

/**
 * 分支 msmod_backwf_autobill_delete：删除核销时自动生成的单据（已审核的先反审核，已提交的先撤销）
 */
public class AutoGenerateBillDeleteService {

    /**
     * Parallel to STATUS: OPS[i] runs on bills whose status appears in STATUS[i].
     */
    private static final String[] OPS = {"unaudit", "unsubmit", "delete"};

    /** 各操作前单据可处的状态 **/
    private static final String[] STATUS = {"C", "CB", "CBA"};

    public void execute(BackWfParam param) {
        List<Object> ids = new ArrayList<>(16);
        for (AutoBilParam autoBill : param.getAutoBilParams()) {
            ids.add(autoBill.getId());
        }
        String billType = param.getBillNumber();
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(billType));
        for (int i = 0; i < OPS.length; i++) {
            List<Object> opIds = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                // Statuses are read from the bills loaded before the first step and never
                // reloaded. A C bill is therefore picked for unaudit, unsubmit and delete; a B
                // bill for unsubmit and delete; an A bill only for delete.
                if (STATUS[i].contains(bill.getString("billstatus"))) {
                    opIds.add(bill.getPkValue());
                }
            }
            if (opIds.isEmpty()) {
                continue;
            }
            OperationResult result = OperationServiceHelper.executeOperate(OPS[i], billType, opIds.toArray(), OperateOption.create());
            if (!result.isSuccess()) {
                // The first failing operation throws with its error info, and the later operations
                // are not run.
                throw new KDBizException(OperationUtil.getErroInfo(result).toString());
            }
        }
    }
}
