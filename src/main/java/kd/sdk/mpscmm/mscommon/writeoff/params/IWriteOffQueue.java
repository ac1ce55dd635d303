/*
 * Queue of write-off objects that is consumed from the head. peekAll exposes the backing list, and
 * sortByWhole depends on that to reorder the queue in place.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 核销对象候选队列
 */
public interface IWriteOffQueue {

    void add(WriteOffObjectBase writeOffObject);

    void addAll(List<WriteOffObjectBase> writeOffObjects);

    /**
     * 队首对象，不出队
     */
    WriteOffObjectBase peek();

    /**
     * 队列中的全部对象（队列自身的列表，修改即修改队列）
     */
    List<WriteOffObjectBase> peekAll();

    /**
     * 队首对象出队
     */
    WriteOffObjectBase poll();

    /**
     * 取出一批对象组成新队列：整单时取队首单据的全部对象，否则取到累计核销数达到number为止
     */
    IWriteOffQueue pollQueue(boolean isWhole, BigDecimal number);

    int size();

    boolean isEmpty();

    /**
     * 队列中对象的核销数合计
     */
    BigDecimal getSumWriteOffNumber();

    /**
     * 更新队列中的同一核销对象
     */
    void update(WriteOffObjectBase writeOffObject);

    /**
     * 整单核销排序：同一单据的对象排在一起，单据按首次出现的先后
     */
    default void sortByWhole() {
        // Reordering works only because peekAll returns the live list; an implementation returning
        // a copy would leave the queue unsorted.
        List<WriteOffObjectBase> all = peekAll();
        Map<Object, List<WriteOffObjectBase>> byBill = new LinkedHashMap<>(16);
        for (WriteOffObjectBase obj : all) {
            // Objects are grouped by getWfBillPk, so objects merged into the same generated bill
            // end up together.
            byBill.computeIfAbsent(obj.getWfBillPk(), k -> new ArrayList<>(16)).add(obj);
        }
        List<WriteOffObjectBase> sorted = new ArrayList<>(all.size());
        byBill.values().forEach(sorted::addAll);
        // For example, bills A, B, A, C, B become A, A, B, B, C, and the order inside each bill is
        // kept.
        all.clear();
        all.addAll(sorted);
    }
}
