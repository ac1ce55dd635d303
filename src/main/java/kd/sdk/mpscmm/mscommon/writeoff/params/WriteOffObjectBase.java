/*
 * One write-off object: a query row, the write-off type and bill config it came from, and the
 * amounts and flags the engine updates. Field values are read from the row through getValue. The
 * main id key decides whether the object is a header or an entry line. Once a merge bill is set,
 * it replaces the row's own bill id and bill number. Metadata getters resolve the bill entity
 * through the bill config row and platform metadata on each call.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 核销对象：一行单据数据（分录行或单据头）及其核销状态
 */
public class WriteOffObjectBase implements Cloneable {

    /**
     * Property name of the bill id in the row, and also the fallback key when mainWFFieldIdKey is
     * unset.
     */
    private static final String ID = "id";

    /** 单据数据行（查询结果行），单据头字段按字段名、分录字段按“分录.字段”取值 **/
    private DynamicObject writeOffObject;

    /** 核销类型 **/
    private DynamicObject wfTypeEntity;

    /** 核销类型的单据配置行 **/
    private DynamicObject wfBillEntity;

    /** 自动生成单据合单后的单据 **/
    private DynamicObject mergeAutoBill;

    /** 核销对象主键字段，如 billentry.id 或 id **/
    private String mainWFFieldIdKey;

    private String primaryColumn;

    private String primaryColumnEObjId;

    private Boolean mainWriteOff;

    /** 可核销数 **/
    private BigDecimal writeOffNumber;

    /** 本次可核销数 **/
    private BigDecimal curWriteOffNumber;

    /** 主字段剩余值 **/
    private BigDecimal surplusPrimaryValue;

    /** 辅字段核销值 **/
    private Map<String, BigDecimal> writeOffValues = new HashMap<>(16);

    private boolean updatedFlag;

    /** 反向计算 **/
    private boolean invert;

    private boolean wfComplete;

    /**
     * Boxed, so an unset value stays null and is kept apart from false.
     */
    private Boolean whole;

    /**
     * Shallow clone with one exception: writeOffValues gets its own map, so a clone's auxiliary
     * values can change without touching the source. The row, type and bill config objects stay
     * shared.
     */
    @Override
    public WriteOffObjectBase clone() {
        try {
            WriteOffObjectBase obj = (WriteOffObjectBase) super.clone();
            obj.writeOffValues = new HashMap<>(writeOffValues);
            return obj;
        } catch (CloneNotSupportedException e) {
            // This cannot be reached because the class implements Cloneable; it is rethrown
            // unchecked so clone declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public Object getValue(String key) {
        // Returns null when no row is set, so the id getters built on it also yield null then.
        return writeOffObject == null ? null : writeOffObject.get(key);
    }

    /**
     * 核销对象主键（分录id，单据头核销时为单据id）
     */
    public Object getPkValue() {
        // With the key billentry.id the entry id is read; with the key unset, the row's id is
        // used.
        return getValue(mainWFFieldIdKey == null ? ID : mainWFFieldIdKey);
    }

    /**
     * 核销对象所在单据的id
     */
    public Object getWriteOffBillPk() {
        return getValue(ID);
    }

    /**
     * 核销对象实际所在单据的id：自动生成单据合单后为合并到的单据
     */
    public Object getWfBillPk() {
        // For example, a row with id 10 merged into generated bill 99 returns 99; unmerged, it
        // returns 10.
        return mergeAutoBill != null ? mergeAutoBill.getPkValue() : getWriteOffBillPk();
    }

    public String getWfBillBillNo() {
        // The bill number field comes from the bill metadata when it is a BillEntityType;
        // otherwise billno is used.
        String billNoKey = getWFBillEntityType() instanceof BillEntityType
                ? ((BillEntityType) getWFBillEntityType()).getBillNo() : "billno";
        // When merged, the number is read from the merged bill using the same field key.
        Object billNo = mergeAutoBill != null ? mergeAutoBill.get(billNoKey) : getValue(billNoKey);
        return billNo == null ? null : billNo.toString();
    }

    /**
     * 单据头数据（与数据行同一对象，单据头字段可直接取值）
     */
    public DynamicObject getWriteOffBill() {
        return writeOffObject;
    }

    /**
     * 单据的实体对象（bos_entityobject）
     */
    public DynamicObject getWFBillEntityObj() {
        // Follows wfbillalias, then wfbill, on the bill config row. wfBillEntity must be set, and
        // every metadata getter below depends on this.
        return wfBillEntity.getDynamicObject("wfbillalias").getDynamicObject("wfbill");
    }

    public String getWFBillEntityName() {
        return getWFBillEntityObj().getString("number");
    }

    public MainEntityType getWFBillEntityType() {
        // The type is looked up by entity number on each call; nothing is cached here.
        return MetadataServiceHelper.getDataEntityType(getWFBillEntityName());
    }

    /**
     * 核销主字段所在分录的实体类型，单据头核销时为单据类型
     */
    public EntityType getMainFieldEntityType() {
        MainEntityType billType = getWFBillEntityType();
        if (isBillObj()) {
            return billType;
        }
        // Reached only when isBillObj is false, so the key is non-null and has a dot. For example,
        // billentry.id gives the entity key billentry, cut at the last dot.
        return billType.getAllEntities().get(mainWFFieldIdKey.substring(0, mainWFFieldIdKey.lastIndexOf('.')));
    }

    /**
     * 核销对象主键的表字段
     */
    public String getPkField() {
        // Goes through getMainFieldEntityType, so a header object gets the bill's key column and
        // an entry object gets the entry's key column.
        return getMainFieldEntityType().getPrimaryKey().getAlias();
    }

    /**
     * 单据主键的表字段
     */
    public String getBillPkField() {
        return getWFBillEntityType().getPrimaryKey().getAlias();
    }

    /**
     * 是否按单据头核销
     */
    public boolean isBillObj() {
        // A null key, or one without a dot such as id, means header level; a key such as
        // billentry.id means entry level.
        return mainWFFieldIdKey == null || mainWFFieldIdKey.indexOf('.') < 0;
    }

    /**
     * 是否费用分摊的主单据对象
     */
    public boolean isMainShare() {
        // ShareAssitObjetBase overrides this to return false.
        return true;
    }

    public DynamicObject getWriteOffObject() {
        return writeOffObject;
    }

    public void setWriteOffObject(DynamicObject writeOffObject) {
        this.writeOffObject = writeOffObject;
    }

    public DynamicObject getWfTypeEntity() {
        return wfTypeEntity;
    }

    public void setWfTypeEntity(DynamicObject wfTypeEntity) {
        this.wfTypeEntity = wfTypeEntity;
    }

    public DynamicObject getWfBillEntity() {
        return wfBillEntity;
    }

    public void setWfBillEntity(DynamicObject wfBillEntity) {
        this.wfBillEntity = wfBillEntity;
    }

    /**
     * There is no getter; the merge bill is read only through getWfBillPk and getWfBillBillNo.
     */
    public void setMergeAutoBill(DynamicObject mergeAutoBill) {
        this.mergeAutoBill = mergeAutoBill;
    }

    /**
     * There is no getter; this key drives getPkValue, isBillObj, getMainFieldEntityType and
     * getPkField.
     */
    public void setMainWFFieldIdKey(String mainWFFieldIdKey) {
        this.mainWFFieldIdKey = mainWFFieldIdKey;
    }

    public String getPrimaryColumn() {
        return primaryColumn;
    }

    public void setPrimaryColumn(String primaryColumn) {
        this.primaryColumn = primaryColumn;
    }

    public String getPrimaryColumnEObjId() {
        return primaryColumnEObjId;
    }

    public void setPrimaryColumnEObjId(String primaryColumnEObjId) {
        this.primaryColumnEObjId = primaryColumnEObjId;
    }

    public Boolean getMainWriteOff() {
        return mainWriteOff;
    }

    public void setMainWriteOff(Boolean mainWriteOff) {
        this.mainWriteOff = mainWriteOff;
    }

    public BigDecimal getWriteOffNumber() {
        return writeOffNumber;
    }

    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        this.writeOffNumber = writeOffNumber;
    }

    public BigDecimal getCurWriteOffNumber() {
        return curWriteOffNumber;
    }

    public void setCurWriteOffNumber(BigDecimal curWriteOffNumber) {
        this.curWriteOffNumber = curWriteOffNumber;
    }

    public BigDecimal getSurplusPrimaryValue() {
        return surplusPrimaryValue;
    }

    public void setSurplusPrimaryValue(BigDecimal surplusPrimaryValue) {
        this.surplusPrimaryValue = surplusPrimaryValue;
    }

    public Map<String, BigDecimal> getWriteOffValues() {
        return writeOffValues;
    }

    /**
     * Replaces the map itself, and clone copies whichever map is current at that time.
     */
    public void setWriteOffValues(Map<String, BigDecimal> writeOffValues) {
        this.writeOffValues = writeOffValues;
    }

    public boolean isUpdatedFlag() {
        return updatedFlag;
    }

    public void setUpdatedFlag(boolean updatedFlag) {
        this.updatedFlag = updatedFlag;
    }

    public boolean isInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public boolean isWfComplete() {
        return wfComplete;
    }

    public void setWfComplete(boolean wfComplete) {
        this.wfComplete = wfComplete;
    }

    public Boolean getWhole() {
        return whole;
    }

    public void setWhole(Boolean whole) {
        this.whole = whole;
    }
}
