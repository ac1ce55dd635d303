/*
 * Holds the head-level write-off detail of a write-off record: the bills generated during
 * write-off, and for primary and secondary records an extra entry-style detail for the head
 * object. AbstractBackWfStrategy reads the auto list to decide which generated bills are deleted
 * on reversal.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 核销记录头的核销明细（headwfinfo_tag）：自动生成的单据，主辅记录时另含表头对象的反写明细
 */
public class BackWriteOffDetail {

    /**
     * Starts as an empty list, so addAutoBill works without the setter; setAutoList can replace
     * it, including with null.
     */
    private List<AutoGeneration> autoList = new ArrayList<>(16);

    private EntryBackWriteOffDetail detail;

    public List<AutoGeneration> getAutoList() {
        return autoList;
    }

    public void setAutoList(List<AutoGeneration> autoList) {
        this.autoList = autoList;
    }

    /**
     * Appends to the current list, so it fails if setAutoList was given null.
     */
    public void addAutoBill(AutoGeneration autoGeneration) {
        autoList.add(autoGeneration);
    }

    public EntryBackWriteOffDetail getDetail() {
        return detail;
    }

    public void setDetail(EntryBackWriteOffDetail detail) {
        this.detail = detail;
    }

    /**
     * 核销时自动生成的单据
     */
    public static class AutoGeneration {

        private Long billId;

        private String billNo;

        private String billType;

        /** 反核销时是否删除 **/
        private Boolean delete;

        private String filterString;

        private String botpRule;

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        /**
         * Null counts as "do not delete": the strategy deletes a bill only when this is
         * Boolean.TRUE.
         */
        public Boolean getDelete() {
            return delete;
        }

        public void setDelete(Boolean delete) {
            this.delete = delete;
        }

        public String getFilterString() {
            return filterString;
        }

        public void setFilterString(String filterString) {
            this.filterString = filterString;
        }

        public String getBotpRule() {
            return botpRule;
        }

        public void setBotpRule(String botpRule) {
            this.botpRule = botpRule;
        }
    }
}
