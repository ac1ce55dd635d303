/*
 * Holds the bills generated from one BOTP configuration during write-off, together with the
 * settings that describe them. The bill list and the delete flag are fixed at construction. The
 * remaining settings are filled in later through setters and start as null.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销按一条BOTP配置自动生成的单据
 */
public class AutoBill {

    /** 生成的单据 **/
    private final List<DynamicObject> autoBill;

    /** 反核销时是否删除生成的单据 **/
    private final Boolean delete;

    /** 目标单据标识 **/
    private String billType;

    /** 目标单据在核销类型中的单据别名 **/
    private String billTypeKey;

    private String botpRule;

    private String filterString;

    /** 生成的单据是否作为核销对象参与核销 **/
    private Boolean needGenerate;

    /** 核销主字段所在分录 **/
    private String entryKey;

    /**
     * Neither argument is checked. A null list is tolerated by GeneratorBillWf.getAutoDynamic,
     * which skips it.
     */
    public AutoBill(List<DynamicObject> autoBill, Boolean delete) {
        this.autoBill = autoBill;
        this.delete = delete;
    }

    public List<DynamicObject> getAutoBill() {
        return autoBill;
    }

    /**
     * The stored Boolean is returned as is, so this is null when the object was built with null.
     */
    public Boolean getDelete() {
        return delete;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillTypeKey() {
        return billTypeKey;
    }

    public void setBillTypeKey(String billTypeKey) {
        this.billTypeKey = billTypeKey;
    }

    public String getBotpRule() {
        return botpRule;
    }

    public void setBotpRule(String botpRule) {
        this.botpRule = botpRule;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public Boolean getNeedGenerate() {
        // A null flag and a false flag both read as false, so this never returns null even while
        // the field is unset.
        return Boolean.TRUE.equals(needGenerate);
    }

    public void setNeedGenerate(Boolean needGenerate) {
        this.needGenerate = needGenerate;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
