/*
 * A list-backed queue of write-off objects with its head at index 0. sort orders the list by the
 * scheme's bill sort configs, chained in config order, and then applies whole-bill ordering when
 * the scheme requires it. pollQueue takes either every object of the head's bill, or objects until
 * their absolute logic numbers reach a target, splitting the last object so that the taken part
 * leaves and the remainder stays queued. update swaps in a newer copy of an object already in the
 * queue.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销对象队列：按方案的单据排序配置排序，按核销数出队
 */
public class WriteOffObjectQueue implements IQueueSortable {

    /**
     * Index 0 is the head that peek, poll and pollQueue read.
     */
    private final List<WriteOffObjectBase> objects = new ArrayList<>(16);

    private final List<BillSortConfig> sortConfigs;

    private final SchemeContextConfig schemeContextConfig;

    public WriteOffObjectQueue() {
        this(new ArrayList<>(0), null, null);
    }

    /**
     * @param sortConfigs 队列单据（billConfig）在方案中的排序配置
     * @param schemeContextConfig 执行的方案
     * @param billConfig 队列的核销单据配置，参与方无匹配结果的空队列为空
     */
    public WriteOffObjectQueue(List<BillSortConfig> sortConfigs, SchemeContextConfig schemeContextConfig,
            WriteOffBillConfig billConfig) {
        // A null sort config list becomes empty, so sort then skips the comparator step.
        this.sortConfigs = sortConfigs == null ? new ArrayList<>(0) : sortConfigs;
        this.schemeContextConfig = schemeContextConfig;
    }

    @Override
    public void sort() {
        Comparator<WriteOffObjectBase> comparator = null;
        for (BillSortConfig sortConfig : sortConfigs) {
            // The first config is the primary key, and each later config only breaks ties.
            comparator = comparator == null ? sortConfig::compare : comparator.thenComparing(sortConfig::compare);
        }
        if (comparator != null) {
            objects.sort(comparator);
        }
        // Whole-bill ordering runs after the comparator sort, on the list that sort just produced.
        if (schemeContextConfig != null && schemeContextConfig.isWhole()) {
            sortByWhole();
        }
    }

    @Override
    public void add(WriteOffObjectBase writeOffObject) {
        // Null objects are silently ignored.
        if (writeOffObject != null) {
            objects.add(writeOffObject);
        }
    }

    @Override
    public void addAll(List<WriteOffObjectBase> writeOffObjects) {
        for (WriteOffObjectBase writeOffObject : writeOffObjects) {
            add(writeOffObject);
        }
    }

    @Override
    public WriteOffObjectBase peek() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    @Override
    public List<WriteOffObjectBase> peekAll() {
        // Returns the live list, not a copy.
        return objects;
    }

    @Override
    public WriteOffObjectBase poll() {
        return objects.isEmpty() ? null : objects.remove(0);
    }

    /**
     * 整单时取出队首单据的全部对象；否则按逻辑核销数取到合计达到 number，最后一个对象超出部分切分后留在队列
     */
    @Override
    public IWriteOffQueue pollQueue(boolean isWhole, BigDecimal number) {
        // The result inherits the sort configs and scheme, so it can be sorted the same way.
        WriteOffObjectQueue result = new WriteOffObjectQueue(sortConfigs, schemeContextConfig, null);
        if (isWhole) {
            Object billPk = objects.isEmpty() ? null : objects.get(0).getWfBillPk();
            objects.removeIf(obj -> {
                // Every object of the head's bill is taken, even objects not next to the head. On
                // an empty queue nothing matches and an empty queue is returned.
                boolean sameBill = obj.getWfBillPk().equals(billPk);
                if (sameBill) {
                    result.add(obj);
                }
                return sameBill;
            });
            return result;
        }
        // Only the size of number matters. A null number gives target zero, so nothing is taken.
        BigDecimal target = number == null ? BigDecimal.ZERO : number.abs();
        BigDecimal sum = BigDecimal.ZERO;
        while (!objects.isEmpty() && sum.compareTo(target) < 0) {
            WriteOffObjectBase head = objects.get(0);
            BigDecimal logic = WriteOffObjectManager.getLogicWriteOffNumber(head);
            BigDecimal rest = target.subtract(sum);
            // Example: target 50 with head logic numbers 30 and -40. The 30 is taken whole,
            // leaving 20 to go. Since |-40| is more than 20, the plan is -20. The clone gets -20,
            // the head keeps -20 and stays queued, and the sum reaches 50.
            if (logic.abs().compareTo(rest) <= 0) {
                result.add(poll());
                sum = sum.add(logic.abs());
            } else {
                BigDecimal plan = logic.signum() < 0 ? rest.negate() : rest;
                // The clone carries the taken part with scaled auxiliary values. The head keeps
                // the rest with those values subtracted, so the two parts add up to the original.
                WriteOffObjectBase planObject = head.clone();
                WriteOffObjectManager.setLogicWriteOffNumber(planObject, plan);
                WriteOffObjectManager.setLogicWriteOffNumberNotAss(head, logic.subtract(plan),
                    planObject.getWriteOffValues());
                result.add(planObject);
                // A split always fills the target, so the loop ends.
                sum = target;
            }
        }
        return result;
    }

    @Override
    public int size() {
        return objects.size();
    }

    @Override
    public boolean isEmpty() {
        return objects.isEmpty();
    }

    @Override
    public BigDecimal getSumWriteOffNumber() {
        // Sums the stored numbers, not the logic numbers, and skips nulls.
        BigDecimal sum = BigDecimal.ZERO;
        for (WriteOffObjectBase obj : objects) {
            if (obj.getWriteOffNumber() != null) {
                sum = sum.add(obj.getWriteOffNumber());
            }
        }
        return sum;
    }

    /**
     * 以同一核销对象（同主键、同单据配置）替换队列中的对象，并标记已更新
     */
    @Override
    public void update(WriteOffObjectBase writeOffObject) {
        for (int i = 0; i < objects.size(); i++) {
            WriteOffObjectBase obj = objects.get(i);
            // && binds before ||, so a match is either the same instance or an object with the
            // same pk and the same bill entity pk. Only the first match is replaced. With no
            // match, nothing changes and the flag is not set.
            if (obj == writeOffObject || obj.getPkValue().equals(writeOffObject.getPkValue())
                    && obj.getWfBillEntity().getPkValue().equals(writeOffObject.getWfBillEntity().getPkValue())) {
                writeOffObject.setUpdatedFlag(true);
                objects.set(i, writeOffObject);
                return;
            }
        }
    }
}
