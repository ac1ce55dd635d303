/*
 * Write-off strategy for type HXLB_OM_PUR that pairs queues by quantity. isCompleted reports done
 * when fewer than two queues are given or any queue is empty. pickWriteOffObjects takes the queue
 * sum with the smallest absolute value and polls that signed amount from every queue. It returns
 * one polled queue per candidate, in input order.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 采购委外核销策略：各单据队列按数量配对，每次取各队列可核销数量中绝对值最小的作为本次核销数量，
 * 各队列按该数量出列（超出部分拆分留在队列），直到有队列核销完
 */
public class PurOmWriteOffStrategy extends AbstractWriteOffStrategy {

    private static final Log logger = LogFactory.getLog(PurOmWriteOffStrategy.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OM_PUR);
    }

    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // With fewer than two queues there is nothing to pair, so write-off counts as done.
        if (candidateQueues.size() < 2) {
            return true;
        }
        for (IWriteOffQueue queue : candidateQueues) {
            if (queue.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        BigDecimal needWriteOffNumber = null;
        for (IWriteOffQueue queue : candidateQueues) {
            BigDecimal sum = queue.getSumWriteOffNumber();
            // The chosen value keeps its sign, and on a tie the earlier queue wins. Example: sums
            // 10, -4 and 6 give -4.
            if (needWriteOffNumber == null || sum.abs().compareTo(needWriteOffNumber.abs()) < 0) {
                needWriteOffNumber = sum;
            }
        }
        // Null means the candidate list was empty, and zero means some queue has nothing left.
        // Both cases return null rather than an empty list.
        if (needWriteOffNumber == null || needWriteOffNumber.signum() == 0) {
            logger.info("采购委外核销：没有可核销数量");
            return null;
        }
        logger.info("采购委外核销：本次核销数量" + needWriteOffNumber);
        List<IWriteOffQueue> selectedQueues = new ArrayList<>(candidateQueues.size());
        for (IWriteOffQueue queue : candidateQueues) {
            selectedQueues.add(queue.pollQueue(false, needWriteOffNumber));
        }
        return selectedQueues;
    }
}
