package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.Param;

/**
 * 反核销分布式事务分支的参数
 */
public class BackWfParam extends Param {

    /**
     * The fixed serialVersionUID keeps branch params readable after they are serialized for the
     * transaction framework.
     */
    private static final long serialVersionUID = 1L;

    private String billNumber;

    private String dbRout;

    /**
     * Each element is an AutoBilParam, which is itself Serializable, so the whole param can be
     * serialized.
     */
    private List<AutoBilParam> autoBilParams;

    /** 反写语句 → 参数 **/
    private Map<String, List<Object[]>> param;

    /** "核销类别id#记录实体" → 序列化的核销记录 **/
    private Map<String, String[]> recordMap;

    private boolean chargeOff;

    /** 插件类名 **/
    private String value;

    private Long typeId;

    /**
     * Ids of the write-off records this branch acts on.
     */
    private List<Object> recordIds;

    /**
     * Extra values passed through unchanged, such as the map doCaKdtx receives for charge-off.
     */
    private Map<String, Object> paramMap;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }

    public List<AutoBilParam> getAutoBilParams() {
        return autoBilParams;
    }

    public void setAutoBilParams(List<AutoBilParam> autoBilParams) {
        this.autoBilParams = autoBilParams;
    }

    public Map<String, List<Object[]>> getParam() {
        return param;
    }

    public void setParam(Map<String, List<Object[]>> param) {
        this.param = param;
    }

    public Map<String, String[]> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, String[]> recordMap) {
        this.recordMap = recordMap;
    }

    public boolean isChargeOff() {
        return chargeOff;
    }

    public void setChargeOff(boolean chargeOff) {
        this.chargeOff = chargeOff;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public List<Object> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(List<Object> recordIds) {
        this.recordIds = recordIds;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
