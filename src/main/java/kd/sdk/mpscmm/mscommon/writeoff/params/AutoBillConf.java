/*
 * Immutable triple of bill type, write-off type id and bill id, created by DeleteAutoBill.add.
 * There are no setters, so the values stay as built.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 待删除的自动生成单据：单据标识、核销类型与单据id
 */
public class AutoBillConf {

    private String billType;

    private Long wfTypeId;

    private Long id;

    public AutoBillConf(String billType, Long wfTypeId, Long id) {
        this.billType = billType;
        this.wfTypeId = wfTypeId;
        this.id = id;
    }

    public String getBillType() {
        return billType;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public Long getId() {
        return id;
    }
}
