/*
 * Holds the write-off queues for one match group: a main promoter queue, assist participant
 * queues, and a candidate list containing all of them in creation order. Each queue is built from
 * write-off objects, using the sort configs of the first object's bill alias. The usual order is
 * createPromoterQueue, then any createParticipantQueue calls, then sort, before the group is
 * passed to write-off. createFromList replaces the queues wholesale.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.IQueueSortable;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public class WriteOffQueueGroup {

    private WriteOffMatchGroup group;
    /**
     * Every queue built here is added to this list, which sort iterates.
     */
    private List<IWriteOffQueue> candidateQueues = new ArrayList<>(16);
    private IWriteOffQueue mainQueue;
    private List<IWriteOffQueue> assistQueues = new ArrayList<>(16);

    public WriteOffQueueGroup(WriteOffMatchGroup group) {
        this.group = group;
    }

    /**
     * 根据队列集合重建候选队列
     *
     * @param queues
     */
    public void createFromList(List<IWriteOffQueue> queues) {
        // With an empty input both lists end up empty, but mainQueue keeps whatever value it had
        // before.
        candidateQueues.clear();
        assistQueues.clear();
        candidateQueues.addAll(queues);
        // 首个队列为主队列，其他均为辅队列
        int i = 0;
        // For queues [q1, q2, q3], q1 becomes main and [q2, q3] become assist, while all three are
        // candidates.
        for (IWriteOffQueue queue : queues) {
            if (i == 0) {
                mainQueue = queue;
            } else {
                assistQueues.add(queue);
            }
            i++;
        }
    }

    /**
     * 创建主动方队列
     *
     * @param writeOffObjects 主动方单据集合
     */
    public void createPromoterQueue(List<WriteOffObject> writeOffObjects) {
        // Throws a localized KDBizException on a null or empty list; the executors check for
        // emptiness before calling.
        if (CollectionUtils.isEmpty(writeOffObjects)) {
            throw new KDBizException(ResManager.loadKDString("核销过滤后结果为空。", "WriteOffBillDispatcher_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        IQueueSortable promoterQueue = getQueueSortable(writeOffObjects);
        // A second call adds another candidate and replaces mainQueue, while the earlier queue
        // stays in the candidate list.
        candidateQueues.add(promoterQueue);
        mainQueue = promoterQueue;
    }

    public void createParticipantQueue(List<WriteOffObject> candidates) {
        if (CollectionUtils.isEmpty(candidates)) {
            // 参与方匹配结果为空时，生成空的参与辅助队列
            IQueueSortable candidateQueue = new WriteOffObjectQueue(new ArrayList<>(16), getSchemeContextConfig(), null);
            candidateQueues.add(candidateQueue);
            assistQueues.add(candidateQueue);
        }else {
            IQueueSortable candidateQueue = getQueueSortable(candidates);
            candidateQueues.add(candidateQueue);
            assistQueues.add(candidateQueue);
        }
    }

    private IQueueSortable getQueueSortable(List<WriteOffObject> candidates) {
        // The bill config and sort order come from the first object, so all candidates are taken
        // to share one bill type, and the list must be non-empty.
        WriteOffBillConfig writeOffBillConfig = candidates.get(0).getWriteOffBillConfig();
        String billAlias = writeOffBillConfig.getBillAlias();
        List<BillSortConfig> billSortConfigs = getSchemeConfig().getBillSortConfigsByBillTypeKey(billAlias);
        IQueueSortable candidateQueue = new WriteOffObjectQueue(billSortConfigs, getSchemeContextConfig(), writeOffBillConfig);
        for (WriteOffObject writeOffObject : candidates) {
            // Each queue holds the object's base form, not the wrapper itself.
            candidateQueue.add(writeOffObject.getWriteOffObjectBase());
        }
        return candidateQueue;
    }

    /**
     * 候选队列排序
     */
    public void sort() {
        // Every queue built here is an IQueueSortable, but queues supplied through createFromList
        // must be one as well, or the cast throws ClassCastException.
        for (IWriteOffQueue queue : candidateQueues) {
            ((IQueueSortable) queue).sort();
        }
    }

    /**
     * 获取候选队列
     *
     * @return
     */
    public List<IWriteOffQueue> getCandidateQueues() {
        // Returns the live list, so callers' changes affect this group.
        return candidateQueues;
    }

    /**
     * 获取主队列
     *
     * @return
     */
    public IWriteOffQueue getMainQueue() {
        return mainQueue;
    }

    /**
     * 获取辅队列
     *
     * @return
     */
    public List<IWriteOffQueue> getAssistQueues() {
        return assistQueues;
    }


    private SchemeContextConfig getSchemeContextConfig() {
        return getGroup().getSchemeContextConfig();
    }

    private SchemeConfig getSchemeConfig() {
        return getGroup().getSchemeConfig();
    }

    public WriteOffMatchGroup getGroup() {
        return group;
    }

}
