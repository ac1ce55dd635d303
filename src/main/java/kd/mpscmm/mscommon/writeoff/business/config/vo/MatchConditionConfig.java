/*
 * Wraps one match condition row together with the source and target entity keys. It can therefore
 * look up field metadata, normalize source values and decide whether a value counts as empty.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 匹配条件：来源单字段与匹配方字段的比较
 */
public class MatchConditionConfig {

    /** 大文本匹配时匹配方字段为 id,entryid **/
    private static final String LARGE_TEXT_TARGET = "id,entryid";

    private final DynamicObject obj;

    private final String srcEntity;

    private final String targetEntity;

    MatchConditionConfig(DynamicObject obj, String srcEntity, String targetEntity) {
        this.obj = obj;
        this.srcEntity = srcEntity;
        this.targetEntity = targetEntity;
    }

    /**
     * 分摊规则的来源单与分母单匹配条件（matchconditionentity 行）
     */
    public static MatchConditionConfig buildFromShareMatch(DynamicObject obj) {
        // Share-rule rows carry their own alias references srcwfbillalias and tgtwfbillalias, so
        // the entity keys are read from the row itself instead of from a relation.
        return new MatchConditionConfig(obj, obj.getDynamicObject("srcwfbillalias").getString("wfbill.number"),
                obj.getDynamicObject("tgtwfbillalias").getString("wfbill.number"));
    }

    public String getSrcBillFieldKey() {
        return obj.getString("srcbillfieldkey");
    }

    public String getTargetBillFieldKey() {
        return obj.getString("targetbillfieldkey");
    }

    public String getComparison() {
        String comparison = obj.getString("comparison");
        // An empty comparison falls back to "=".
        return StringUtils.isEmpty(comparison) ? "=" : comparison;
    }

    /**
     * 空值是否参与匹配
     */
    public boolean getEmptyEqual() {
        return obj.getBoolean("emptyequal");
    }

    public boolean isLargeTextMatch() {
        // The condition is large-text only when the target key is exactly "id,entryid".
        return LARGE_TEXT_TARGET.equals(getTargetBillFieldKey());
    }

    public IDataEntityProperty getSrcPropType() {
        return findProperty(srcEntity, getSrcBillFieldKey());
    }

    public IDataEntityProperty getTargetPropType() {
        return findProperty(targetEntity, getTargetBillFieldKey());
    }

    private static IDataEntityProperty findProperty(String entity, String fieldKey) {
        // The property is looked up by the key after DynamicObjectUtil.getLastKey, in the given
        // entity's metadata.
        return MetadataServiceHelper.getDataEntityType(entity).findProperty(DynamicObjectUtil.getLastKey(fieldKey));
    }

    /**
     * 来源值是否为空：空、空白文本、基础资料id为0
     */
    public boolean checkEmptyValue(Object value) {
        // A basedata DynamicObject is reduced to its primary key first, so an object whose key is
        // 0 is tested as 0.
        value = toMatchValue(value);
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            // A whitespace-only String counts as empty.
            return ((String) value).trim().isEmpty();
        }
        // A numeric 0 counts as empty only when the source property is a BasedataProp. For
        // example, a 0 on a quantity field is still matched normally.
        return getSrcPropType() instanceof BasedataProp && value instanceof Number && ((Number) value).longValue() == 0L;
    }

    /**
     * 匹配取值：基础资料取其id
     */
    static Object toMatchValue(Object value) {
        // Any value that is not a DynamicObject is returned unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
