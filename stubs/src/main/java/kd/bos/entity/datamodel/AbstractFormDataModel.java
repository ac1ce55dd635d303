/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the form data model the host builds from the form's metadata.
 * Values live in one DynamicObject of the entity; a sub-entry's rows are those under the current row of its parent
 * entry. setValue raises propertyChanged (through the listener the host gives) unless between beginInit/endInit; a
 * multi-select base-data field takes an array of pks.
 */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;

public abstract class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initLevel;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
    }

    /** 新建数据包（宿主在 afterCreateNewData 前调用）。 */
    public void createNewData() {
        bind(new DynamicObject(type));
    }

    /** 绑定已有数据包（宿主打开已有单据时调用）。 */
    public void bind(DynamicObject dataEntity) {
        this.data = dataEntity;
        currentRows.clear();
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType && !rows(entity.getName()).isEmpty()) {
                currentRows.put(entity.getName(), 0);
            }
        }
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = property(key);
        String entry = entryOf(prop);
        int r = entry == null ? -1 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        DynamicObject owner = owner(key, r);
        if (owner == null) {
            return;
        }
        Object old = owner.get(key);
        if (prop instanceof MulBasedataProp && value instanceof Object[]) {
            DynamicObjectCollection rows = ((MulBasedataProp) prop).createCollection(owner);
            for (Object pk : (Object[]) value) {
                rows.addNew().set("fbasedataid", pk);
            }
            value = rows;
        }
        owner.set(key, value);
        Object now = owner.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initLevel == 0 && changeListener != null) {
            changeListener.accept(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(r, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
        currentRows.put(entryKey, -1);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        dataChanged = true;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        dataChanged = true;
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        if (count > 0 && getEntryCurrentRowIndex(entryKey) < 0) {
            currentRows.put(entryKey, 0);
        }
        dataChanged = dataChanged || count > 0;
        return created;
    }

    /** 按列值批量新增分录行（不触发值更新事件）。 */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] created = batchCreateNewEntryRow(entryKey, setter.getCount());
        DynamicObjectCollection rows = rows(entryKey);
        for (Map.Entry<String, List<Object>> col : setter.getColumns().entrySet()) {
            for (int i = 0; i < col.getValue().size(); i++) {
                rows.get(created[i]).set(col.getKey(), col.getValue().get(i));
            }
        }
        return created;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty prop = type.findProperty(key);
        if (prop == null) {
            throw new KDBizException(String.format("表单%s中不存在字段%s", type.getName(), key));
        }
        return prop;
    }

    /** 字段所在的分录标识，单据头字段为 null。 */
    private String entryOf(IDataEntityProperty prop) {
        IDataEntityType parent = prop.getParent();
        return parent instanceof EntryType ? parent.getName() : null;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(property(key));
        if (entry == null) {
            return data;
        }
        return getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    /** 分录的行：子分录取其父分录当前行下的行。 */
    private DynamicObjectCollection rows(String entryKey) {
        EntityType entry = type.getAllEntities().get(entryKey);
        if (!(entry instanceof EntryType)) {
            throw new KDBizException(String.format("表单%s中不存在分录%s", type.getName(), entryKey));
        }
        IDataEntityType parent = entry.getParent();
        if (parent instanceof EntryType) {
            DynamicObject parentRow = getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
            return parentRow == null ? new DynamicObjectCollection(entry, null) : parentRow.getDynamicObjectCollection(entryKey);
        }
        return data.getDynamicObjectCollection(entryKey);
    }
}
