/*
 * Entry-level back-write detail of a write-off record: the entry name holding the write-off object
 * and, for each bill field written back, how it was written and with what value. Reverse write-off
 * uses this detail to undo the write-back, and entry reversal reuses the same list.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 核销记录行的反写明细（wfinfo_tag 等）：核销对象所在分录，及各反写字段的反写方式与值，反核销据此冲回
 */
public class EntryBackWriteOffDetail {

    private String entryName;

    /** 核销反写明细 **/
    private List<BackWriteDetail> wfBackWriteDetailList = new ArrayList<>(4);

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * Returns the live list, so changes made through it change this detail.
     */
    public List<BackWriteDetail> getWfBackWriteDetailList() {
        return wfBackWriteDetailList;
    }

    public void setWfBackWriteDetailList(List<BackWriteDetail> wfBackWriteDetailList) {
        this.wfBackWriteDetailList = wfBackWriteDetailList;
    }

    /** 分录反核销时的反写明细：即核销反写明细（不另存） **/
    @JSONField(serialize = false, deserialize = false)
    public List<BackWriteDetail> getBackWriteDetailList() {
        // Returns the same list as the write-off detail; the JSONField settings keep fastjson from
        // writing or reading it, so the data is stored only once.
        return wfBackWriteDetailList;
    }

    /**
     * 一个反写字段的反写明细
     */
    public static class BackWriteDetail {

        private String billField;

        /** 反写方式：0 累加，1 累减，2 覆盖 **/
        private String writeBackType;

        /**
         * The amount that was written back, which reversal applies in the opposite direction to
         * the recorded write-back type.
         */
        private BigDecimal value;

        /** 覆盖前的原值 **/
        private Object coverOldValue;

        /**
         * The value written by an overwrite; coverOldValue holds the value it replaced.
         */
        private Object coverValue;

        /** 为 1 时留存回滚语句 **/
        private String flag;

        /** 按红蓝字反写（取反） **/
        private boolean redBlue;

        /**
         * A stored rollback statement, paired with sqlParam as its parameters.
         */
        private String rollbackSql;

        private Object[] sqlParam;

        public String getBillField() {
            return billField;
        }

        public void setBillField(String billField) {
            this.billField = billField;
        }

        public String getWriteBackType() {
            return writeBackType;
        }

        public void setWriteBackType(String writeBackType) {
            this.writeBackType = writeBackType;
        }

        public BigDecimal getValue() {
            return value;
        }

        public void setValue(BigDecimal value) {
            this.value = value;
        }

        public Object getCoverOldValue() {
            return coverOldValue;
        }

        public void setCoverOldValue(Object coverOldValue) {
            this.coverOldValue = coverOldValue;
        }

        public Object getCoverValue() {
            return coverValue;
        }

        public void setCoverValue(Object coverValue) {
            this.coverValue = coverValue;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public boolean isRedBlue() {
            return redBlue;
        }

        public void setRedBlue(boolean redBlue) {
            this.redBlue = redBlue;
        }

        public String getRollbackSql() {
            return rollbackSql;
        }

        public void setRollbackSql(String rollbackSql) {
            this.rollbackSql = rollbackSql;
        }

        public Object[] getSqlParam() {
            return sqlParam;
        }

        public void setSqlParam(Object[] sqlParam) {
            this.sqlParam = sqlParam;
        }
    }
}
