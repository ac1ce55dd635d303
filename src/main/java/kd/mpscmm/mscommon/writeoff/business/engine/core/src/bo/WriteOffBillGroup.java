/*
 * Gathers the write-off objects for one write-off type and one write-off bill config. Objects are
 * appended through addWriteOffObjects, and filter then prunes the list in place.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 单据分组：同一核销类别、同一核销单据配置下的核销对象
 */
public class WriteOffBillGroup {

    private WriteOffTypeConfig typeConfig;

    private WriteOffBillConfig billTypeConfig;

    private final List<WriteOffObject> writeOffObjects = new ArrayList<>(16);

    public WriteOffBillGroup() {
    }

    public WriteOffBillGroup(WriteOffTypeConfig typeConfig, WriteOffBillConfig billTypeConfig) {
        this.typeConfig = typeConfig;
        this.billTypeConfig = billTypeConfig;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public WriteOffBillConfig getBillTypeConfig() {
        return billTypeConfig;
    }

    public void setBillTypeConfig(WriteOffBillConfig billTypeConfig) {
        this.billTypeConfig = billTypeConfig;
    }

    public List<WriteOffObject> getWriteOffObjects() {
        return writeOffObjects;
    }

    public void addWriteOffObjects(List<WriteOffObject> objects) {
        // Appends without checking for duplicates. filter removes them later.
        writeOffObjects.addAll(objects);
    }

    /**
     * 剔除重复的核销对象，以及本次可核销数或核销数为零、流程核销已完成的对象
     */
    public void filter() {
        // Duplicates are judged by WriteOffObject's own equality.
        Set<WriteOffObject> kept = new LinkedHashSet<>(writeOffObjects.size());
        for (Iterator<WriteOffObject> iterator = writeOffObjects.iterator(); iterator.hasNext();) {
            WriteOffObject obj = iterator.next();
            // The checks short-circuit, so an object is added to kept only if it passes the zero
            // and complete checks. The first occurrence stays: for [a, b, a2] with a2 equal to a,
            // a2 is removed.
            if (obj.isCurWriteOffZero() || obj.isWfNumZero() || obj.isWfComplete() || !kept.add(obj)) {
                iterator.remove();
            }
        }
    }
}
