/*
 * Immutable description of one write-back target. It holds a quantity field, its base-quantity
 * field, their unit fields, their table columns, and whether the value is added or subtracted.
 * Instances come only from ofQty, which derives every other name from the quantity field.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

/**
 * 委托代销反写字段：分录上的计量数量/基本数量字段、对应单位字段、表字段及反写公式
 */
public class FieldWriteBackEntity {

    private final String field;
    private final String baseField;
    private final String unitField;
    private final String unitBaseField;
    private final String tableField;
    private final String tableBaseField;
    private final FormulaTypeEnum type;

    /**
     * Private, so every instance follows the naming convention applied in ofQty.
     */
    private FieldWriteBackEntity(String field, String baseField, String unitField, String unitBaseField,
                                 String tableField, String tableBaseField, FormulaTypeEnum type) {
        this.field = field;
        this.baseField = baseField;
        this.unitField = unitField;
        this.unitBaseField = unitBaseField;
        this.tableField = tableField;
        this.tableBaseField = tableBaseField;
        this.type = type;
    }

    /**
     * 按库存单据的字段命名（数量 qty、单位 unit、基本单位 baseunit，表字段为 f+字段名）构造
     *
     * @param field     计量数量字段，基本数量字段为 field 去掉 qty 后缀再加 baseqty
     * @param type      反写公式
     */
    public static FieldWriteBackEntity ofQty(String field, FormulaTypeEnum type) {
        // The last three characters are dropped whatever they are, so the field must be at least
        // three characters long. Example: entrustverifyqty becomes entrustverifybaseqty, with
        // columns fentrustverifyqty and fentrustverifybaseqty.
        String baseField = field.substring(0, field.length() - "qty".length()) + "baseqty";
        return new FieldWriteBackEntity(field, baseField, "unit", "baseunit", "f" + field, "f" + baseField, type);
    }

    public String getField() {
        return field;
    }

    public String getBaseField() {
        return baseField;
    }

    public String getUnitField() {
        return unitField;
    }

    public String getUnitBaseField() {
        return unitBaseField;
    }

    public String getTableField() {
        return tableField;
    }

    public String getTableBaseField() {
        return tableBaseField;
    }

    public FormulaTypeEnum getType() {
        return type;
    }

    @Override
    public String toString() {
        // Example output: entrustverifyqty/entrustverifybaseqty:ADD.
        return field + "/" + baseField + ":" + type;
    }
}
