/*
 * Supplies the main write-off value straight from one bill field, read either from a DynamicObject
 * or from a query Row. The value is converted to BigDecimal, and a null value becomes zero. The
 * entry that holds the field is resolved from entity metadata the first time it is asked for, then
 * cached.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销主字段直接取单据字段值（字段可写为 字段 或 分录.字段）
 */
public class BillFieldWFMainFieldCal implements IWriteOffMainFieldCalPlugin {

    private final String entity;

    private final String fieldKey;

    /**
     * Cache for mainFieldEntry(): null means not resolved yet, and an empty string means the field
     * sits on the bill head.
     */
    private String mainFieldEntry;

    public BillFieldWFMainFieldCal(String entity, String fieldKey) {
        this.entity = entity;
        this.fieldKey = fieldKey;
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        // This plugin never limits its work to particular write-off type bill entries, so the set
        // is always empty.
        return Collections.emptySet();
    }

    @Override
    public String getPluginField() {
        return fieldKey;
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        return toDecimal(wfOb.get(fieldKey));
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        return toDecimal(row.get(fieldKey));
    }

    @Override
    public List<String> calNeedFields() {
        // Only the configured field key has to be loaded for the calculation.
        return Collections.singletonList(fieldKey);
    }

    /**
     * 主字段所在分录：字段前缀为分录时取前缀，否则取字段的上级分录；单据头字段为空
     */
    @Override
    public String mainFieldEntry() {
        if (mainFieldEntry == null) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
            String[] split = fieldKey.split("\\.");
            // Example: with fieldKey "billentry.qty", where billentry is an EntryProp, the result
            // is "billentry".
            if (split.length > 1 && entityType.findProperty(split[0]) instanceof EntryProp) {
                mainFieldEntry = split[0];
            } else {
                // Only the last segment is looked up. For example, a head field "qty" has a parent
                // that is not an EntryType, so "" is cached and null is returned.
                IDataEntityProperty prop = entityType.findProperty(split[split.length - 1]);
                IDataEntityType parent = prop == null ? null : prop.getParent();
                mainFieldEntry = parent instanceof EntryType ? parent.getName() : "";
            }
        }
        return mainFieldEntry.isEmpty() ? null : mainFieldEntry;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Values that are not BigDecimal go through toString. An Integer 5 becomes 5, and
        // non-numeric text throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
