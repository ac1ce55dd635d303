/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): how the push went for one source bill.
 */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final Object billId;

    private final boolean success;

    private final String failMessage;

    public SourceBillReport(Object billId, boolean success, String failMessage) {
        this.billId = billId;
        this.success = success;
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return billId + (success ? ": ok" : ": " + failMessage);
    }
}
