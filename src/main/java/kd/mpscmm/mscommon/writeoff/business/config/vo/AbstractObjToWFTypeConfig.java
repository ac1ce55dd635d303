/*
 * Base for configs whose object has a write-off type reference field, named by the subclass
 * through writeOffTypeKey.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关联核销类别的配置基类：配置对象上有一个核销类别字段
 */
public abstract class AbstractObjToWFTypeConfig {

    private final DynamicObject obj;

    protected AbstractObjToWFTypeConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Object getObjId() {
        return obj.getPkValue();
    }

    /**
     * 核销类别字段标识
     */
    protected abstract String writeOffTypeKey();

    public Long getWriteOffTypeId() {
        // Returns null when the reference is empty; otherwise returns the referenced type's id.
        DynamicObject wfType = obj.getDynamicObject(writeOffTypeKey());
        return wfType == null ? null : wfType.getLong("id");
    }
}
