/*
 * Drops write-off rows that carry no expense item before fee-share matching. filterCondition
 * removes every argument that isFeeRow rejects, in place, and logs how many went. Finance-payable
 * rows of the adjust bill type pass unchecked; other finance-payable and business-payable rows
 * need a present, non-zero expense item. Rows from any other entity pass. The keys are
 * package-visible so that FeeShareStrategy loads the same fields.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare;

import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 费用分摊-按费用项目过滤：没有费用项目的应付行不是费用，不参与分摊；
 * 财务应付的调整单（费用项目为空时按采购核销记录匹配，见 ActualShareMatchPlugin）保留
 */
public class FeeShareExpenseItemFilter implements IFilterPlugin {

    private static final Log logger = LogFactory.getLog(FeeShareExpenseItemFilter.class);

    static final String ENTITY_FINAPBILL = "ap_finapbill";
    static final String ENTITY_BUSBILL = "ap_busbill";
    static final String FINAP_EXPENSEITEM = "detailentry.expenseitem";
    static final String BUS_EXPENSEITEM = "entry.e_expenseitem";
    /** 财务应付调整单 */
    private static final Long BILLTYPE_ADJUST = 535203350950479872L;

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }

    @Override
    public void filterCondition(List<WriteOffObjectArgs> writeOffObjects) {
        // The size is taken before removal so the log shows the count removed; for example, 10
        // before and 7 after logs 3.
        int size = writeOffObjects.size();
        writeOffObjects.removeIf(args -> !isFeeRow(args.getWriteOffObjectBase()));
        logger.info("费用分摊按费用项目过滤掉" + (size - writeOffObjects.size()) + "行");
    }

    private static boolean isFeeRow(WriteOffObjectBase writeOffObject) {
        String entity = writeOffObject.getWFBillEntityName();
        Object expenseItem;
        if (ENTITY_FINAPBILL.equals(entity)) {
            // Adjust-type rows are kept even when their expense item is empty.
            if (BILLTYPE_ADJUST.equals(writeOffObject.getValue("billtypeid"))) {
                return true;
            }
            expenseItem = writeOffObject.getValue(FINAP_EXPENSEITEM);
        } else if (ENTITY_BUSBILL.equals(entity)) {
            expenseItem = writeOffObject.getValue(BUS_EXPENSEITEM);
        } else {
            return true;
        }
        // Null, or a value that prints as "0", counts as no expense item; any other value keeps
        // the row.
        return expenseItem != null && !"0".equals(expenseItem.toString());
    }
}
