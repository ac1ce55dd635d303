/*
 * Wraps a WriteOffObjectBase, which holds a write-off object's state (primary key, amounts, flags,
 * values map), and ties it to its write-off type and bill configuration. Most accessors pass
 * straight through to the base. setWriteOffBillConfig, setPrimaryColumn and getTypeConfig also
 * push entities, column keys and the invert flag from the configuration into the base. Identity is
 * the combination of primary key, type config id and bill alias, so instances act as map keys or
 * set members by those three values alone. Cloning copies the base and rebuilds its values map, so
 * a copy's amounts can change independently of the original's.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.ShareAssitObjetBase;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class WriteOffObject implements Cloneable {

    /**
     * Holds nearly all state. createShareAssit replaces it with a ShareAssitObjetBase, and
     * isShareAssist tests for that subtype.
     */
    private WriteOffObjectBase writeOffObjectBase = new WriteOffObjectBase();

    private WriteOffTypeConfig typeConfig;

    private WriteOffBillConfig writeOffBillConfig;

    /**
     * Kept alongside the three values that setPrimaryColumn copies from it into the base, and
     * returned by getMainColumn.
     */
    private WFFieldInfo mainColumn;

    /**
     * Builds an instance whose base is a ShareAssitObjetBase, so isShareAssist returns true. Its
     * configs and primary column are left unset.
     */
    public static WriteOffObject createShareAssit() {
        WriteOffObject obj = new WriteOffObject();
        obj.writeOffObjectBase = new ShareAssitObjetBase();
        return obj;
    }

    @Override
    public WriteOffObject clone() {
        try {
            WriteOffObject writeOffObject = (WriteOffObject) super.clone();
            // super.clone copies only references, so the base is cloned separately before its
            // values map is replaced below.
            writeOffObject.writeOffObjectBase = writeOffObjectBase.clone();
            // 深克隆
            String valuesMapStr = JSON.toJSONString(writeOffObject.getWriteOffValues());
            // The map is serialised to JSON and parsed back to get a fresh map with no shared
            // entries. fastjson parses whole numbers such as 5 as Integer, which the loop turns
            // into BigDecimal 5, while other values stay as fastjson returns them.
            Map<String, BigDecimal> valuesMap = (Map<String, BigDecimal>) JSON.parse(valuesMapStr);
            for (Map.Entry<String, BigDecimal> entry : valuesMap.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    BigDecimal bigDecimal = BigDecimal.valueOf((int) value);
                    entry.setValue(bigDecimal);
                }
            }
            // Replaces the copy's map, so later changes to the copy leave the original's map
            // untouched.
            writeOffObject.getWriteOffObjectBase().setWriteOffValues(valuesMap);
            return writeOffObject;
        } catch (CloneNotSupportedException e) {
            // Not expected to happen, since the class implements Cloneable; it is wrapped as
            // unchecked so callers need no checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WriteOffObject)) {
            return false;
        }
        WriteOffObject that = (WriteOffObject) o;
        // Equality ignores amounts and flags. Two objects with the same primary key, type config
        // id and bill alias are equal even if their write-off values differ. Both configs must be
        // set on both objects.
        return Objects.equals(this.getWriteOffObjectPk(), that.getWriteOffObjectPk())
                && Objects.equals(typeConfig.getId(), that.typeConfig.getId())
                && Objects.equals(writeOffBillConfig.getBillAlias(), that.writeOffBillConfig.getBillAlias());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, which keeps the two consistent.
        return Objects.hash(writeOffObjectBase.getPkValue(), typeConfig.getId(), writeOffBillConfig.getBillAlias());
    }

    public Object getValue(String key) {
        return writeOffObjectBase.getValue(key);
    }

    public Object getWriteOffObjectPk() {
        return writeOffObjectBase.getPkValue();
    }

    public Object getWriteOffBillPk() {
        return writeOffObjectBase.getWriteOffBillPk();
    }

    public String getWriteOffBillEntityName() {
        return this.getWriteOffBillConfig().getBillType();
    }

    public void setWriteOffObject(DynamicObject writeOffObject) {
        writeOffObjectBase.setWriteOffObject(writeOffObject);
    }

    public Boolean getMainWriteOff() {
        return writeOffObjectBase.getMainWriteOff();
    }

    public void setMainWriteOff(Boolean mainWriteOff) {
        writeOffObjectBase.setMainWriteOff(mainWriteOff);
    }

    public String getPrimaryColumn() {
        return writeOffObjectBase.getPrimaryColumn();
    }

    public BigDecimal getSurplusPrimaryValue() {
        return writeOffObjectBase.getSurplusPrimaryValue();
    }

    public void setSurplusPrimaryValue(BigDecimal surplusPrimaryValue) {
        writeOffObjectBase.setSurplusPrimaryValue(surplusPrimaryValue);
    }

    public BigDecimal getWriteOffNumber() {
        return writeOffObjectBase.getWriteOffNumber();
    }

    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        writeOffObjectBase.setWriteOffNumber(writeOffNumber);
    }

    public Map<String, BigDecimal> getWriteOffValues() {
        return writeOffObjectBase.getWriteOffValues();
    }

    public void setWriteOffValues(Map<String, BigDecimal> writeOffValues) {
        writeOffObjectBase.setWriteOffValues(writeOffValues);
    }

    public boolean isUpdatedFlag() {
        return writeOffObjectBase.isUpdatedFlag();
    }

    public void setUpdatedFlag(boolean updatedFlag) {
        writeOffObjectBase.setUpdatedFlag(updatedFlag);
    }

    public boolean isInvert() {
        return writeOffObjectBase.isInvert();
    }

    public WriteOffTypeConfig getTypeConfig() {
        // Each call also stores the type's entity into the base, so reading the config is what
        // refreshes that entity on the base.
        writeOffObjectBase.setWfTypeEntity(typeConfig.getObj());
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public WriteOffBillConfig getWriteOffBillConfig() {
        return writeOffBillConfig;
    }

    public void setWriteOffBillConfig(WriteOffBillConfig writeOffBillConfig) {
        this.writeOffBillConfig = writeOffBillConfig;
        // Besides storing the config, this copies its entity into the base. Only when a column
        // config exists does it set the invert flag from the calculation rule; without one, the
        // invert flag keeps its earlier value.
        writeOffObjectBase.setWfBillEntity(writeOffBillConfig.getObj());
        WriteOffColumnConfig config = writeOffBillConfig.getWriteOffColumnConfig();
        if (config != null) {
            writeOffObjectBase.setInvert(writeOffBillConfig.getWriteOffColumnConfig().getCalculationRule());
        }
    }

    public boolean isWfComplete() {
        return writeOffObjectBase.isWfComplete();
    }

    public void setWfComplete(boolean wfComplete) {
        writeOffObjectBase.setWfComplete(wfComplete);
    }

    public String getPrimaryColumnEObjId() {
        return writeOffObjectBase.getPrimaryColumnEObjId();
    }

    public boolean isBillObj() {
        return writeOffObjectBase.isBillObj();
    }

    public boolean isCurWriteOffZero() {
        // compareTo ignores scale, so 0.00 counts as zero here, whereas BigDecimal.equals would
        // not treat it so.
        return BigDecimal.ZERO.compareTo(writeOffObjectBase.getCurWriteOffNumber()) == 0;
    }

    public boolean isWfNumZero() {
        return BigDecimal.ZERO.compareTo(writeOffObjectBase.getWriteOffNumber()) == 0;
    }

    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        writeOffObjectBase.setCurWriteOffNumber(curWriteOffNumber);
    }

    public WriteOffObjectBase getWriteOffObjectBase() {
        return writeOffObjectBase;
    }

    public void setWriteOffObjectBase(WriteOffObjectBase writeOffObjectBase) {
        // Swaps in the new base as is. Entities, primary column and invert flag set on the old
        // base through this wrapper are not copied over.
        this.writeOffObjectBase = writeOffObjectBase;
    }

    public void setWhole(Boolean whole) {
        writeOffObjectBase.setWhole(whole);
    }

    public Boolean isWhole() {
        return writeOffObjectBase.getWhole();
    }

    public void setPrimaryColumn(WFFieldInfo mainColumn) {
        this.mainColumn = mainColumn;
        // Copies the calc field id name, the write-off field key and the id (as a string) into the
        // base, so getPrimaryColumn and getPrimaryColumnEObjId read them from there.
        writeOffObjectBase.setMainWFFieldIdKey(mainColumn.getWfCalcFieldIdName());
        writeOffObjectBase.setPrimaryColumn(mainColumn.getWriteOffFieldKey());
        writeOffObjectBase.setPrimaryColumnEObjId(String.valueOf(mainColumn.getId()));
    }

    public WFFieldInfo getMainColumn() {
        return mainColumn;
    }

    public boolean isShareAssist() {
        return writeOffObjectBase instanceof ShareAssitObjetBase;
    }
}
