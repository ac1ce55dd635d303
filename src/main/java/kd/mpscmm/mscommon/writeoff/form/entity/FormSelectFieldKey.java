/*
 * Holds the control keys for one field-selection group read by AbstractWfFormPlugin. Instances
 * come only from build, which places the bill field on the same entry as the name and key fields;
 * setBillAliasEntryKey can move it afterwards, and null means the bill field is on the header.
 */
package kd.mpscmm.mscommon.writeoff.form.entity;

/**
 * 表单上“选择单据字段”的控件组：单据字段、所在分录、字段名称、字段标识
 */
public class FormSelectFieldKey {

    /** 单据字段（实体对象或核销单据别名） **/
    private String billEntityKey;

    /** 字段名称、字段标识所在分录 **/
    private String entryKey;

    /** 字段名称（点击选择） **/
    private String fieldNameKey;

    /** 字段标识 **/
    private String fieldKeyKey;

    /** 单据字段所在分录，为空时单据字段在表头 **/
    private String billAliasEntryKey;

    /**
     * 默认单据字段与选择字段在同一分录行
     */
    public static FormSelectFieldKey build(String billEntityKey, String entryKey, String fieldNameKey,
            String fieldKeyKey) {
        FormSelectFieldKey key = new FormSelectFieldKey();
        key.billEntityKey = billEntityKey;
        key.entryKey = entryKey;
        key.fieldNameKey = fieldNameKey;
        key.fieldKeyKey = fieldKeyKey;
        // Defaults to the same entry so the bill is read from the row being edited; call
        // setBillAliasEntryKey(null) when the bill field is on the header.
        key.billAliasEntryKey = entryKey;
        return key;
    }

    public String getBillEntityKey() {
        return billEntityKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFieldNameKey() {
        return fieldNameKey;
    }

    public String getFieldKeyKey() {
        return fieldKeyKey;
    }

    public String getBillAliasEntryKey() {
        return billAliasEntryKey;
    }

    public void setBillAliasEntryKey(String billAliasEntryKey) {
        this.billAliasEntryKey = billAliasEntryKey;
    }
}
