/*
 * Handles main fields and query fields for the manual write-off workbench. A main field setting
 * has the form value@@method, where method A is a field path, B a condition with a formula and C a
 * plugin. getEntryKey finds which entry holds the main field and returns that entry's id field for
 * queries. Formula fields are found by parsing the condition, taking each variable's last segment
 * and mapping it to entry.field through getQueryField. changeField shortens paths to at most two
 * segments, and addFormFields keeps only fields that exist on the bill.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;

/**
 * 手工核销工作台：主字段（字段@@A、公式@@B、插件@@C）与查询字段的处理
 */
public class WfManualUtil {

    private static final String SEPARATOR = "@@";

    /**
     * 核销记录单据的模板类型（核销记录可直接是模板或继承模板）
     */
    public static WriteoffTemplateTypeEnum getWfTemplateType(String recordEntity) {
        // Tries the child-entity lookup first, and falls back to the entity itself when that
        // returns null.
        WriteoffTemplateTypeEnum type = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(recordEntity);
        return type == null ? WriteOffRecordHelper.getWfTemplateTypeByEntity(recordEntity) : type;
    }

    /**
     * 主字段所在行的主键（分录.id，单据头为id）
     */
    public static String getEntryKey(String billEntity, String mainFieldAll, Long wfTypeBillEntryId) {
        String[] mainFields = mainFieldAll.split(SEPARATOR);
        // With no @@ part, the method defaults to A, a field path.
        String valueMethod = mainFields.length > 1 ? mainFields[1] : "A";
        String entry = null;
        if ("B".equals(valueMethod)) {
            // The first formula field that sits in an entry decides the entry. A formula that uses
            // only head fields leaves entry null.
            for (String field : getExpressionField(billEntity, mainFieldAll)) {
                if (field.contains(".")) {
                    entry = field.substring(0, field.indexOf('.'));
                    break;
                }
            }
        } else if ("C".equals(valueMethod)) {
            // The plugin is obtained from the value part and the write-off type bill entry id, and
            // it reports the entry of its main field.
            entry = WfPluginExtFactory.getWfMainFiledPlugin(mainFields[0], wfTypeBillEntryId).mainFieldEntry();
        } else {
            String[] keys = mainFields[0].split("\\.");
            // The segment just before the field name is the entry. For example, "entry.material"
            // gives entry, "a.b.qty" gives b, and a plain head field gives null.
            entry = keys.length > 1 ? keys[keys.length - 2] : null;
        }
        // For example, entry gives "entry.id", while a null or empty entry gives "id" for the
        // head.
        return StringUtils.isEmpty(entry) ? "id" : entry + ".id";
    }

    /**
     * 公式主字段用到的单据字段（查询字段格式）
     */
    public static Set<String> getExpressionField(String billEntity, String mainFieldAll) {
        Set<String> fields = new LinkedHashSet<>(16);
        // The value part holds condition JSON, and its expression is the formula.
        String expression = ConditionHelper.parseCondtion(mainFieldAll.split(SEPARATOR)[0]).getExpression();
        if (StringUtils.isEmpty(expression)) {
            return fields;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntity);
        for (String var : new BOSExpression(expression).getVars()) {
            // Only the last segment of each variable is looked up, so "x.entry.qty" is searched as
            // qty.
            String field = getQueryField(entityType, DynamicObjectUtil.getLastKey(var));
            // Variables that are not bill fields are dropped.
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * 单据字段标识转查询字段：单据头字段取字段名，分录或子分录字段取其所在分录.字段名，非单据字段为空
     */
    public static String getQueryField(MainEntityType entityType, String fieldName) {
        IDataEntityProperty property = entityType.getAllFields().get(fieldName);
        if (property == null) {
            return null;
        }
        IDataEntityType parent = property.getParent();
        // Head fields stay bare. A field in an entry or sub-entry is prefixed by its container's
        // name, so qty in entry gives "entry.qty".
        return parent instanceof MainEntityType ? fieldName : parent.getName() + "." + fieldName;
    }

    /**
     * 字段标识转查询字段：子分录字段（分录.子分录.字段）只保留子分录.字段
     */
    public static String changeField(String fieldKey) {
        String[] keys = fieldKey.split("\\.");
        // For example, "entry.subentry.qty" gives "subentry.qty". Keys with one or two segments
        // are returned unchanged.
        return keys.length > 2 ? keys[keys.length - 2] + "." + keys[keys.length - 1] : fieldKey;
    }

    public static Set<String> changeField(List<String> fieldKeys) {
        // Order is kept, and keys that become equal after shortening collapse into one.
        Set<String> fields = new LinkedHashSet<>(fieldKeys.size());
        for (String fieldKey : fieldKeys) {
            fields.add(changeField(fieldKey));
        }
        return fields;
    }

    /**
     * 拼接单据中存在的查询字段，每个字段后带分隔符
     */
    public static StringBuilder addFormFields(Set<String> fields, String billEntity) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntity);
        StringBuilder builder = new StringBuilder();
        for (String field : fields) {
            // Existence is checked by the last segment only.
            if (entityType.getAllFields().containsKey(DynamicObjectUtil.getLastKey(field))) {
                // Every kept field is followed by ", ", so non-empty output ends with that
                // separator.
                builder.append(field).append(", ");
            }
        }
        return builder;
    }
}
