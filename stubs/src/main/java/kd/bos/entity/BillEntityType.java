/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the head entity of a bill, with its bill-number field.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billNo = "billno";

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
