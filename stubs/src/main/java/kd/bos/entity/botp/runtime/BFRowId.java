/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): identifies a bill row for BOTP links: the bill's main table,
 * the bill id, the row's table (entry) and the row id.
 */
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

public class BFRowId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long mainTableId;

    private final Long billId;

    private final Long tableId;

    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && Objects.equals(tableId, ((BFRowId) o).tableId) && Objects.equals(entryId, ((BFRowId) o).entryId)
                && Objects.equals(billId, ((BFRowId) o).billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, entryId, billId);
    }

    @Override
    public String toString() {
        return mainTableId + ":" + billId + "/" + tableId + ":" + entryId;
    }
}
