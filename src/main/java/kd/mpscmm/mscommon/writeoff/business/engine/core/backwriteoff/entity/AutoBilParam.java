package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.io.Serializable;

/**
 * 反核销时删除的自动生成单据
 */
public class AutoBilParam implements Serializable {

    /**
     * The fixed serialVersionUID keeps the serialized form stable when this object travels inside
     * transaction branch params.
     */
    private static final long serialVersionUID = 1L;

    private String billType;

    private Long wfTypeId;

    private Long id;

    public AutoBilParam() {
    }

    public AutoBilParam(String billType, Long wfTypeId, Long id) {
        this.billType = billType;
        this.wfTypeId = wfTypeId;
        this.id = id;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
