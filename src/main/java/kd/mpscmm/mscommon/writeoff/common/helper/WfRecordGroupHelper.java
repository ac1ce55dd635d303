/*
 * Splits write-off queues into main/assist pairs for building records. The first queue is the main
 * side, and every other queue is merged into one assist queue. Groups are cut either by matching
 * quantities or, in whole mode, one object per side. The main queue passed in is polled, so the
 * call shortens or empties it.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 主辅核销记录分组：主方对象与辅方对象逐一配对，每对生成一张主辅核销记录
 */
public class WfRecordGroupHelper {

    private WfRecordGroupHelper() {
    }

    /**
     * 按核销数配对：每对取两者逻辑核销数较小者，较大的一方切分后剩余部分继续配对；
     * 整单核销时不切分；只有主方时（单笔核销）主方对象各自成组
     */
    public static List<List<IWriteOffQueue>> buildMainAsstQueues(List<IWriteOffQueue> writeOffQueues,
            SchemeContextConfig schemeContextConfig, WriteOffTypeConfig typeConfig) {
        // Both whole-bill modes skip quantity splitting and pair objects one to one.
        if (schemeContextConfig.isWhole() || schemeContextConfig.isManualWhole()) {
            return buildLastWholeMainAsstQueues(writeOffQueues, typeConfig);
        }
        IWriteOffQueue mainQueue = writeOffQueues.get(0);
        IWriteOffQueue assistQueue = mergeAssistQueues(writeOffQueues);
        List<List<IWriteOffQueue>> groups = new ArrayList<>(16);
        // The loop ends when the main queue is empty or, outside single mode, when the assist side
        // runs out; unpaired main objects then stay in the main queue and get no group.
        while (!mainQueue.isEmpty()) {
            if (assistQueue.isEmpty()) {
                if (!schemeContextConfig.isSingle()) {
                    break;
                }
                IWriteOffQueue mainPart = new WriteOffObjectQueue();
                mainPart.add(mainQueue.poll());
                groups.add(toGroup(mainPart, null));
                continue;
            }
            BigDecimal mainNumber = WriteOffObjectManager.getLogicWriteOffNumber(mainQueue.peek()).abs();
            // The pair quantity is the smaller of the two absolute logical numbers. For example,
            // main 10 and assist 4 give 4, and each side is polled for 4.
            BigDecimal planNumber = mainNumber.min(WriteOffObjectManager.getLogicWriteOffNumber(assistQueue.peek()).abs());
            if (planNumber.signum() == 0) {
                // 核销数为零的对象不配对
                (mainNumber.signum() == 0 ? mainQueue : assistQueue).poll();
                continue;
            }
            groups.add(toGroup(mainQueue.pollQueue(false, planNumber), assistQueue.pollQueue(false, planNumber)));
        }
        return groups;
    }

    /**
     * 最后一次整单核销：主辅对象按先后一对一配对，不切分，直至任一方为空
     */
    public static List<List<IWriteOffQueue>> buildLastWholeMainAsstQueues(List<IWriteOffQueue> writeOffQueues, WriteOffTypeConfig typeConfig) {
        IWriteOffQueue mainQueue = writeOffQueues.get(0);
        IWriteOffQueue assistQueue = mergeAssistQueues(writeOffQueues);
        List<List<IWriteOffQueue>> groups = new ArrayList<>(16);
        // Pairing stops at the shorter side. For example, 3 main and 2 assist objects give 2
        // groups and leave one main object in the main queue.
        while (!mainQueue.isEmpty() && !assistQueue.isEmpty()) {
            IWriteOffQueue mainPart = new WriteOffObjectQueue();
            mainPart.add(mainQueue.poll());
            IWriteOffQueue assistPart = new WriteOffObjectQueue();
            assistPart.add(assistQueue.poll());
            groups.add(toGroup(mainPart, assistPart));
        }
        return groups;
    }

    private static IWriteOffQueue mergeAssistQueues(List<IWriteOffQueue> writeOffQueues) {
        IWriteOffQueue assistQueue = new WriteOffObjectQueue();
        // The loop starts at index 1 because index 0 is the main queue; with only one queue, the
        // assist queue stays empty.
        for (int i = 1; i < writeOffQueues.size(); i++) {
            assistQueue.addAll(writeOffQueues.get(i).peekAll());
        }
        return assistQueue;
    }

    /**
     * Builds a one- or two-element group with the main part first; a null assist part gives the
     * main-only group used in single mode.
     */
    private static List<IWriteOffQueue> toGroup(IWriteOffQueue mainPart, IWriteOffQueue assistPart) {
        List<IWriteOffQueue> group = new ArrayList<>(2);
        group.add(mainPart);
        if (assistPart != null) {
            group.add(assistPart);
        }
        return group;
    }
}
