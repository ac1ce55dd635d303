/*
 * Groups the AutoBill entries produced for one set of write-off objects, and flattens their bill
 * lists on demand.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一组核销对象自动生成的全部单据
 */
public class GeneratorBillWf {

    private final List<AutoBill> autoBillList = new ArrayList<>(16);

    public void add(AutoBill autoBill) {
        autoBillList.add(autoBill);
    }

    public List<AutoBill> getAutoBillList() {
        return autoBillList;
    }

    /**
     * 全部生成的单据
     */
    public List<DynamicObject> getAutoDynamic() {
        // A new list is built on each call, in AutoBill order, skipping entries whose list is
        // null. For example, lists of 2 and 3 bills plus one null list give 5 bills.
        List<DynamicObject> bills = new ArrayList<>(16);
        for (AutoBill autoBill : autoBillList) {
            if (autoBill.getAutoBill() != null) {
                bills.addAll(autoBill.getAutoBill());
            }
        }
        return bills;
    }
}
