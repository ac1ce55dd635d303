/*
 * Wraps the write-off calculation field row of a bill config and builds its WFFieldInfo at
 * construction. Value method "C" selects the plugin form, with the row's plugin field and the
 * owning bill config's id; any other value selects the bill field key. The remaining accessors
 * delegate to that WFFieldInfo, apart from the calculation rule, which is read from the row.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销单据的核销主字段配置（wffieldsubentry 中的核销计算字段行）
 */
public class WriteOffColumnConfig {

    /** 取值方式：插件 **/
    private static final String VALUE_METHOD_PLUGIN = "C";

    private final DynamicObject obj;

    private final WFFieldInfo wfFieldInfo;

    WriteOffColumnConfig(WriteOffBillConfig billConfig, DynamicObject obj) {
        this.obj = obj;
        if (VALUE_METHOD_PLUGIN.equals(obj.getString("valuemethod"))) {
            // The owning bill config's id is cast to Long and becomes the plugin's entry id.
            wfFieldInfo = WFFieldInfo.buildPlugin(billConfig.getBillType(), obj.getString("wffieldplugin"), (Long) billConfig.getObjId());
        } else {
            wfFieldInfo = WFFieldInfo.buildFieldKey(billConfig.getBillType(), obj.getString("writeofffieldkey"));
        }
        // The field info's id is this sub-row's own primary key, also cast to Long.
        wfFieldInfo.setId((Long) obj.getPkValue());
    }

    public WFFieldInfo getWfFieldInfo() {
        return wfFieldInfo;
    }

    public String getWriteOffFieldKey() {
        return wfFieldInfo.getWriteOffFieldKey();
    }

    public boolean isWfBillField() {
        return wfFieldInfo.isWfBillField();
    }

    public IWriteOffMainFieldCalPlugin mainFieldCalClass() {
        return wfFieldInfo.getMainFieldCalClass();
    }

    /**
     * 计算规则：是否取反
     */
    public boolean getCalculationRule() {
        return obj.getBoolean("calculationrule");
    }
}
