/*
 * Wraps one sort row that names a bill alias, a sort field and a direction, and compares write-off
 * objects by that field.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销方案中单据的核销顺序配置（msmod_scheme.sortentry 行）
 */
public class BillSortConfig {

    private final DynamicObject obj;

    BillSortConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public String getBillAlias() {
        return String.valueOf(obj.getDynamicObject("wfbillalias").getPkValue());
    }

    public String getSortField() {
        return obj.getString("sortfield");
    }

    /**
     * 降序
     */
    public boolean isDesc() {
        // Only the exact text "desc" means descending; any other value, including empty, is
        // ascending.
        return "desc".equals(obj.getString("sorttype"));
    }

    /**
     * 按排序字段比较两个核销对象，空值排在最后
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(WriteOffObjectBase o1, WriteOffObjectBase o2) {
        Object v1 = o1.getValue(getSortField());
        Object v2 = o2.getValue(getSortField());
        // Nulls sort last regardless of direction, because this return happens before the
        // negation. For example, v1 null and v2 5 returns 1, so o1 goes after o2.
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : 1) : -1;
        }
        // Values that are not Comparable are compared by their String forms. The sign is flipped
        // afterwards for descending order.
        int result = v1 instanceof Comparable ? ((Comparable) v1).compareTo(v2) : String.valueOf(v1).compareTo(String.valueOf(v2));
        return isDesc() ? -result : result;
    }
}
