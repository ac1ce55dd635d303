/*
 * Pairs the main queue, always first, against the assist queues one step at a time, and each step
 * takes matching amounts from every queue. isCompleted ends pairing once any queue runs dry.
 * pickWriteOffObjects returns the polled portions in the same queue order, or an empty list when
 * nothing can be written off in that step. Sizes are compared by absolute value, so signs do not
 * affect how much a step takes.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 默认核销策略：主方队列（首个队列）与各参与方队列按排序先后配对。
 * 每次取主方队首对象与各参与方可核销数合计中的最小者作为本次核销数，从各队列按核销数出队；
 * 整单核销时取主方队首单据的全部对象，参与方不足时不核销；只有主方队列（单笔核销）时逐个出队；
 * 数量/金额相等时主方队首与各参与方队首的核销数相等才核销。
 */
public class DefaultWriteOffStrategy extends AbstractWriteOffStrategy {

    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // One empty side means no further pair can form; an empty list of queues also counts as
        // finished.
        for (IWriteOffQueue queue : candidateQueues) {
            if (queue.isEmpty()) {
                return true;
            }
        }
        return candidateQueues.isEmpty();
    }

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        IWriteOffQueue mainQueue = candidateQueues.get(0);
        // With only a main queue, each step takes a single object on its own.
        if (candidateQueues.size() == 1) {
            IWriteOffQueue single = new WriteOffObjectQueue();
            single.add(mainQueue.poll());
            return Collections.singletonList(single);
        }
        // 最后一次整单核销：各队列只剩一个对象（最后一对）时，各自整个核销，核销数取各自的核销数
        if (schemeContextConfig.isLastWhole() && candidateQueues.stream().allMatch(queue -> queue.size() == 1)) {
            // The flag records that the final whole step was used; each queue is taken whole at
            // its own number, so the sides need not match.
            schemeContextConfig.setHasExcuteLastWhole(true);
            return new ArrayList<>(candidateQueues.stream().map(queue -> queue.pollQueue(true, null)).toList());
        }
        List<IWriteOffQueue> assistQueues = candidateQueues.subList(1, candidateQueues.size());
        IWriteOffQueue mainPart;
        BigDecimal number;
        // In whole mode the main side is polled whole, and every assist queue's total must cover
        // its total, otherwise nothing is picked in this step.
        if (schemeContextConfig.isWhole()) {
            mainPart = mainQueue.pollQueue(true, null);
            number = sumLogicNumber(mainPart);
            for (IWriteOffQueue assistQueue : assistQueues) {
                if (sumLogicNumber(assistQueue).compareTo(number) < 0) {
                    return Collections.emptyList();
                }
            }
        } else {
            // Example: main head 100, assist A totals 60 and assist B totals 80, so the number
            // becomes 60 and 60 is polled from the main queue and from each assist.
            number = WriteOffObjectManager.getLogicWriteOffNumber(mainQueue.peek()).abs();
            for (IWriteOffQueue assistQueue : assistQueues) {
                // 数量/金额相等：主方队首与参与方队首的核销数不等时不核销
                if (schemeContextConfig.isOnlyEquals()
                        && WriteOffObjectManager.getLogicWriteOffNumber(assistQueue.peek()).abs().compareTo(number) != 0) {
                    return Collections.emptyList();
                }
                number = number.min(sumLogicNumber(assistQueue));
            }
            mainPart = mainQueue.pollQueue(false, number);
        }
        // A zero number, from a zero main head or an assist queue whose total is zero, gives no
        // pick.
        if (number.signum() == 0) {
            return Collections.emptyList();
        }
        List<IWriteOffQueue> picked = new ArrayList<>(candidateQueues.size());
        picked.add(mainPart);
        for (IWriteOffQueue assistQueue : assistQueues) {
            picked.add(assistQueue.pollQueue(false, number));
        }
        return picked;
    }

    /**
     * Sums the absolute logical write-off numbers of every object in the queue without removing
     * any; an empty queue gives zero.
     */
    private static BigDecimal sumLogicNumber(IWriteOffQueue queue) {
        BigDecimal sum = BigDecimal.ZERO;
        for (WriteOffObjectBase writeOffObject : queue.peekAll()) {
            sum = sum.add(WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject).abs());
        }
        return sum;
    }
}
