/*
 * Describes how a bill's main write-off field gets its value: from a bill field key, or from a
 * plugin field together with the config row it applies to. The two static builders each set one of
 * fieldKey or pluginField, and isWfBillField tells the forms apart by pluginField being null.
 * getMainFieldCalClass creates the calculator on first use, either a BillFieldWFMainFieldCal over
 * the entity and field key or a plugin from WfPluginExtFactory. getWfCalcFieldIdName derives the
 * object's id column from that calculator's entry.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl.BillFieldWFMainFieldCal;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销主字段信息：取单据字段或由主字段插件计算
 */
public class WFFieldInfo {

    private Long id;

    private final String entity;

    /** 单据字段取值时的字段 **/
    private String fieldKey;

    /** 插件取值时的动态字段标识 **/
    private String pluginField;

    /** 插件适用的配置行id **/
    private Long pluginEntryId;

    private IWriteOffMainFieldCalPlugin mainFieldCalClass;

    private WFFieldInfo(String entity) {
        this.entity = entity;
    }

    /**
     * The shareId argument is stored as pluginEntryId and later passed to WfPluginExtFactory
     * together with the plugin field.
     */
    public static WFFieldInfo buildPlugin(String entity, String pluginField, Long shareId) {
        WFFieldInfo info = new WFFieldInfo(entity);
        info.pluginField = pluginField;
        info.pluginEntryId = shareId;
        return info;
    }

    public static WFFieldInfo buildFieldKey(String entity, String fieldKey) {
        WFFieldInfo info = new WFFieldInfo(entity);
        info.fieldKey = fieldKey;
        return info;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 核销对象的主键字段：主字段在分录上时为 分录.id，否则为单据 id
     */
    public String getWfCalcFieldIdName() {
        // For example, a main field entry "billentry" gives "billentry.id", while an empty or null
        // entry gives the header key "id".
        String entry = getMainFieldCalClass().mainFieldEntry();
        return StringUtils.isEmpty(entry) ? "id" : entry + ".id";
    }

    public String getWriteOffFieldKey() {
        // Returns whichever key the builder set, so the result is the bill field for bill-field
        // infos and the plugin field for plugin infos.
        return isWfBillField() ? fieldKey : pluginField;
    }

    /**
     * 主字段是否为单据上的字段（非插件计算）
     */
    public boolean isWfBillField() {
        return pluginField == null;
    }

    public IWriteOffMainFieldCalPlugin getMainFieldCalClass() {
        // Built once and cached; later calls return the same calculator instance.
        if (mainFieldCalClass == null) {
            mainFieldCalClass = isWfBillField() ? new BillFieldWFMainFieldCal(entity, fieldKey)
                    : WfPluginExtFactory.getWfMainFiledPlugin(pluginField, pluginEntryId);
        }
        return mainFieldCalClass;
    }
}
