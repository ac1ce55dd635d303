/*
 * Prepares and copies bill data packets. It takes the last segment of dotted keys, assigns primary
 * keys to a bill and its entry rows, and fills empty bill numbers from the key. It also copies
 * same-named properties and resolves a material to its master record. setPk only generates an id
 * when the pk is null or 0, so data that already has keys keeps them, except in setBilEntrylId,
 * which always assigns a new key. setBillIdAndNumber must assign keys before numbers, because an
 * empty number is filled from the new pk.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据包工具
 */
public class DynamicObjectUtil {

    private static final String MASTER_ID = "masterid";

    /**
     * 取带点路径的最后一段
     */
    public static String getLastKey(String key) {
        // With no dot, lastIndexOf gives -1 and the whole key is returned. For example,
        // "entry.qty" gives "qty".
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /**
     * 为单据及其分录行分配主键（已有主键的保留）
     */
    public static void setBillId(DynamicObject bill, String entryKey) {
        setPk(bill);
        // Only the named entry's rows get keys here. Sub-entries are left alone, unlike in
        // setBillIdAndNumber.
        if (StringUtils.isNotEmpty(entryKey)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                setPk(entry);
            }
        }
    }

    /**
     * 为生成的单据分配主键、各级分录行主键和单据编号（编号为空时取主键）
     */
    public static void setBillIdAndNumber(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            // Keys come first, because the number below falls back to the bill's pk.
            setAllPk(bill);
            DynamicObjectType type = bill.getDataEntityType();
            // Bill entity types name their own number field; other types are assumed to use
            // billno.
            String billNoKey = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "billno";
            // Only an existing, empty number is filled, so numbers already set are kept. For
            // example, pk 1234 gives the number "1234".
            if (StringUtils.isNotEmpty(billNoKey) && bill.containsProperty(billNoKey)
                    && StringUtils.isEmpty(bill.getString(billNoKey))) {
                bill.set(billNoKey, String.valueOf(bill.getPkValue()));
            }
        }
    }

    /**
     * 为复制出的分录行分配新主键
     */
    public static void setBilEntrylId(DynamicObject entry) {
        // Always overwrites the key, even one already set, with an id from DB.genLongId for the
        // entity's alias.
        entry.set(entry.getDataEntityType().getPrimaryKey().getName(), DB.genLongId(entry.getDataEntityType().getAlias()));
    }

    /**
     * 按同名属性复制数据（不复制主键），分录按行复制
     */
    public static void copy(DynamicObject src, DynamicObject target) {
        DynamicObjectType srcType = src.getDataEntityType();
        DynamicObjectType targetType = target.getDataEntityType();
        for (IDataEntityProperty prop : targetType.getProperties()) {
            String name = prop.getName();
            // Skips the target's primary key, so the target keeps its own id. Also skips
            // properties the source does not have.
            if (prop == targetType.getPrimaryKey() || !srcType.getProperties().containsKey(name)) {
                continue;
            }
            if (prop instanceof ICollectionProperty) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject srcRow : src.getDynamicObjectCollection(name)) {
                    // Each source row is appended as a new target row and filled recursively.
                    // Target rows that already exist are kept.
                    copy(srcRow, targetRows.addNew());
                }
            } else {
                target.set(name, src.get(name));
            }
        }
    }

    /**
     * 物料取其主档（masterid），非物料原样返回
     */
    public static DynamicObject getMaterialMasterOb(DynamicObject value) {
        // An object without a masterid property comes back unchanged.
        if (!value.containsProperty(MASTER_ID)) {
            return value;
        }
        Object master = value.get(MASTER_ID);
        // The masterid value may already be a loaded data packet.
        if (master instanceof DynamicObject) {
            return (DynamicObject) master;
        }
        // A null or 0 masterid keeps the object itself.
        if (master == null || Long.valueOf(0L).equals(master)) {
            return value;
        }
        // Otherwise the master is loaded from cache by id, as the same entity type.
        return BusinessDataServiceHelper.loadSingleFromCache(master, value.getDataEntityType().getName());
    }

    private static void setPk(DynamicObject obj) {
        Object pk = obj.getPkValue();
        // Only null or 0 counts as having no key.
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            setBilEntrylId(obj);
        }
    }

    private static void setAllPk(DynamicObject obj) {
        setPk(obj);
        // Recurses into every collection, so entries and sub-entries at all levels get keys.
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof ICollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    setAllPk(row);
                }
            }
        }
    }
}
