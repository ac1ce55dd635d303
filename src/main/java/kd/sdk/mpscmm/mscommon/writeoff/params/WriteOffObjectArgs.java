/*
 * Bundles a write-off object with its write-off type and its bill config row for plugins such as
 * IMatchPlugin and IFilterPlugin. All three fields are plain and stay null until set.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 传给扩展插件的核销对象参数
 */
public class WriteOffObjectArgs {

    /**
     * The setter stores the reference given, so changes a plugin makes to the object are seen by
     * whoever passed it in.
     */
    private WriteOffObjectBase writeOffObjectBase;

    /** 核销类型 **/
    private DynamicObject typeConfig;

    /** 核销类型的单据配置行 **/
    private DynamicObject writeOffBillConfig;

    public WriteOffObjectBase getWriteOffObjectBase() {
        return writeOffObjectBase;
    }

    public void setWriteOffObjectBase(WriteOffObjectBase writeOffObjectBase) {
        this.writeOffObjectBase = writeOffObjectBase;
    }

    public DynamicObject getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(DynamicObject typeConfig) {
        this.typeConfig = typeConfig;
    }

    public DynamicObject getWriteOffBillConfig() {
        return writeOffBillConfig;
    }

    public void setWriteOffBillConfig(DynamicObject writeOffBillConfig) {
        this.writeOffBillConfig = writeOffBillConfig;
    }
}
