/*
 * Maps each field category to the type code string used when the field tree is filtered;
 * getDataType returns that code.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 字段数据类型（与MetaHelper.getProDataType的取值一致），用于字段树按类型筛选
 */
public enum PropertyDataType {

    BOOLEAN("boolean"),
    TEXT("simpleText"),
    LARGE_TEXT("largetext"),
    AMOUNT("amount"),
    LONG("long"),
    INT("int"),
    QTY("qty"),
    OTHER_NUMBER("othernumber"),
    DATE("date"),
    MATERIAL("material"),
    ORG("org"),
    USER("user"),
    MULTI_BASEDATA("multibasedata"),
    /**
     * The combo category uses the code "enum", not a name of its own.
     */
    COMBO("enum"),
    FLEX("flex"),
    OTHER_BASEDATA("otherbasedata"),
    UNKNOWN("unknown");

    private final String dataType;

    PropertyDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }
}
