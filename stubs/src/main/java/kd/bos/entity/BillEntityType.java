/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the head entity of a bill, with its bill-number and
 * bill-status fields.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo = "billno";

    private String billStatus = "billstatus";

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
