/*
 * Collects field paths per bill entity and turns them into a comma-separated select list for one
 * entry, then rebuilds base data objects from the flat rows such a query returns. addFullFieldKey
 * parses each path into billKeyEntry (entity, entry key, field) and into billKeyRefField (entity,
 * field, extra properties to fetch with it). buildSelectField reads both maps to emit columns and
 * aliases, and getObjWithTransDO reads the reference map to reassemble objects from the aliased
 * columns. Fields must therefore be registered on the same instance before either is used. The
 * static buildSelectField does both steps on a fresh instance.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class BillFieldInfoManager {

    /**
     * Maps bill entity to entry key (null for header fields) to field name to its property. It is
     * filled by addFieldKey and read by buildSelectField.
     */
    private Map<String, Map<String, Map<String, IDataEntityProperty>>> billKeyEntry = new HashMap<>(16);

    /**
     * 需要添加对应值的字段
     */
    private Map<String, Map<String, Set<String>>> billKeyRefField = new HashMap<>(16);
    private static final Log logger = LogFactory.getLog(BillFieldInfoManager.class);

    /**
     * Instances come only from create(), each with its own empty maps.
     */
    private BillFieldInfoManager() {

    }

    /**
     * 构建选择字段
     * @param entity
     * @param entryKey
     * @param selectFields
     * @return
     */
    public static String buildSelectField(String entity, String entryKey, List<String> selectFields) {
        // One-shot form: registers each field on a fresh manager, then builds the list for that
        // entity and entry, so nothing carries over between calls.
        BillFieldInfoManager infoManager = create();
        for (String field : selectFields) {
            infoManager.addFullFieldKey(entity, field);
        }
        return infoManager.buildSelectField(entity, entryKey);
    }

    public static BillFieldInfoManager create() {
        return new BillFieldInfoManager();
    }

    /**
     * 获取参数字段
     */
    public String buildSelectField(String billentity, String entryKey) {
        // An entity that was never registered yields null rather than an empty string.
        Map<String, Map<String, IDataEntityProperty>> map = billKeyEntry.get(billentity);
        if (map == null) {
            return null;
        }
        // LinkedHashSet keeps insertion order and drops a column that is produced twice.
        Set<String> fields = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, IDataEntityProperty>> fieldInfo : map.entrySet()) {
            String curEntrykey = fieldInfo.getKey();
            // Header fields sit under a null or empty key and are selected by plain name, with
            // their references as field.ref.
            if (StringUtils.isEmpty(curEntrykey)) {
                Collection<IDataEntityProperty> curEntryfields = fieldInfo.getValue().values();
                for (IDataEntityProperty fieldKeyProp : curEntryfields) {
                    fields.add(fieldKeyProp.getName());
                    /** 添加其他需要取的字段值 **/
                    Set<String> refFields = getRefField(billentity, fieldKeyProp.getName());
                    if (refFields != null) {
                        for (String refField : refFields) {
                            fields.add(fieldKeyProp.getName() + "." + refField);
                        }
                    }
                }
            } else if (curEntrykey.equals(entryKey)) {
                Collection<IDataEntityProperty> curEntryfields = fieldInfo.getValue().values();
                fields.add(curEntrykey + ".seq");
                fields.add(curEntrykey + ".seq as seq");
                for (IDataEntityProperty fieldKeyProp : curEntryfields) {
                    String fieldKey = fieldKeyProp.getName();
                    String entryFieldKey = curEntrykey + "." + fieldKey;
                    // The id column gets no alias, so it stays billentry.id in the result.
                    if ("id".equals(fieldKey)) {
                        fields.add(entryFieldKey);
                    } else {
                        fields.add(entryFieldKey);
                        fields.add(entryFieldKey + " as " + fieldKey);
                        /** 添加其他需要取的字段值 **/
                        Set<String> refFields = getRefField(billentity, fieldKeyProp.getName());
                        if (refFields != null) {
                            for (String refField : refFields) {
                                String refEntryFieldkey = entryFieldKey + "." + refField;
                                fields.add(refEntryFieldkey);
                                fields.add(refEntryFieldkey + " as " + fieldKey + "." + refField);
                            }
                        }
                    }
                }
            }
        }
        return String.join(",", fields);
    }

    /**
     * 添加其他需要取的字段值
     * @param billentity
     * @param fieldKey
     * @return
     */
    private Set<String> getRefField(String billentity , String fieldKey) {
        Map<String, Set<String>> fieldRef = billKeyRefField.get(billentity);
        if(fieldRef == null) {
            return null;
        }
        return fieldRef.get(fieldKey);
    }

    /**
     * 添加需要解析的字段
     * 仅允许两级。
     * 1、主表字类型
     * 2、主表字段.内表字段
     * 3、主表字段.主表字段属性
     * 4、主表字段.内表字段.字段属性
     * @param entity
     * @param fullField
     */
    public void addFullFieldKey(String entity, String fullField) {
        if (StringUtils.isEmpty(fullField)) {
            return;
        }
        MainEntityType mainEntiy = MetadataServiceHelper.getDataEntityType(entity);
        // Empty or null paths are skipped above. Example: billentry.material.name gives entry
        // billentry, field material and reference name. A path whose second part is seq or id,
        // such as billentry.id, falls to the header branch and registers the entry itself as a
        // header field with reference id.
        String[] split = fullField.split("\\.");
        IDataEntityProperty fristPartProp = mainEntiy.findProperty(split[0]);
        if (fristPartProp instanceof EntryProp && split.length >= 2 && !"seq".equals(split[1])  && !"id".equals(split[1])) { //是否为分录
            // The second part is searched on the whole bill type, not only inside the entry. A
            // missing name, or one that is itself an entry, throws KDBizException.
            IDataEntityProperty scPartProp = mainEntiy.findProperty(split[1]);//寻找字段
            if (scPartProp instanceof EntryProp) { 
                throw new KDBizException("not support subentry!");
            }
            if (scPartProp == null) {
                throw new KDBizException(entity + "." + split[1] + " field not exist!");
            }
            addFieldKey(entity, fristPartProp.getName(), scPartProp);
            if (split.length > 2) {
                addRefInfo(entity, scPartProp.getName(), combineArray(split, 2));
            }
        } else {//主表字段
            // A first part that is not a property at all fails here, because null is never an
            // EntryProp.
            if (fristPartProp == null) {
                throw new KDBizException(entity + "." + split[0] + " field not exist!");
            }
            addFieldKey(entity, null, fristPartProp);
            if (split.length > 1) {
                addRefInfo(entity, fristPartProp.getName(), combineArray(split, 1));
            }
        }
    }

    /**
     * Drops the first removeFrontSize elements and joins the rest with dots. For example, [a, b,
     * c, d] with 2 gives c.d, and removing every element gives an empty string.
     */
    private String combineArray(String[] array, int removeFrontSize) {
        List<String> strings = new ArrayList<>(16);
        for (int i = 0; i < array.length; i++) {
            if (--removeFrontSize < 0) {
                strings.add(array[i]);
            }
        }
        return String.join(".", strings);
    }

    private void addFieldKey(String entity, String entryKey, IDataEntityProperty prop) {
        Map<String, Map<String, IDataEntityProperty>> entryToFields = MapUtils.mapGetMapValue(billKeyEntry, entity);
        // Registering the same field name under the same entry again overwrites its property.
        MapUtils.mapGetMapValue(entryToFields, entryKey).put(prop.getName(), prop);
        /** 基础资料补充取精度或 masterid 等关联属性 **/
        if (prop instanceof BasedataProp) {
            String fieldKey = prop.getName();
            String propEntity = ((BasedataProp) prop).getBaseEntityId();
            if ("bd_measureunits".equals(propEntity)) {
                addRefInfo(entity, fieldKey, "precision", "precisionaccount");
            } else if ("bd_currency".equals(propEntity)) {
                addRefInfo(entity, fieldKey, "amtprecision");
            } else if (MatcherUtil.isUseMasterid(prop)) {
                addRefInfo(entity, fieldKey, "masterid");
            }
        }
    }

    /**
     * References collect in a set per entity and field, so a repeated name is kept once.
     */
    private void addRefInfo(String entity, String fieldKey, String... refProp) {
        Map<String, Set<String>> fieldToRefProp = MapUtils.mapGetMapValue(billKeyRefField, entity);
        Set<String> refField = MapUtils.mapGetSetValue(fieldToRefProp, fieldKey);
        for (String ref : refProp) {
            refField.add(ref);
        }
    }

    /**
     * When the write-off object is a PlainObject and the bill has references, the first base data
     * segment of sourceColumn that is not assistant data triggers a new object of that base
     * entity. The object carries the id and each reference read from the sourceColumn.ref alias
     * produced by buildSelectField. Example: sourceColumn unit with value 123 yields an object
     * with id 123 and precision taken from unit.precision. Every other case returns
     * writeOffObject.getValue(sourceColumn).
     */
    public Object getObjWithTransDO(WriteOffObjectBase writeOffObject, String sourceColumn) {
        DynamicObject wfDo = writeOffObject.getWriteOffObject();
        if ("PlainObject".equals(wfDo.getDataEntityType().getName())) {
            MainEntityType entityType = MetadataServiceHelper
                    .getDataEntityType(writeOffObject.getWFBillEntityName());
            Map<String, Set<String>> refInfos = billKeyRefField.get(writeOffObject.getWFBillEntityName());
            if (refInfos != null && !refInfos.isEmpty()) {
                String[] split = sourceColumn.split("\\.");
                for (String field : split) {
                    IDataEntityProperty prop = entityType.findProperty(field);
                    // 基础资料数据包处理
                    if (prop instanceof BasedataProp && !(prop instanceof AssistantProp) && ((BasedataProp) prop).getBaseEntityId() != null) {
                        // The id is read with the full sourceColumn, not with the single segment
                        // that matched.
                        Object dataId = wfDo.get(sourceColumn);
                        // A null or zero id means no base data is set, so null is returned instead
                        // of an object holding only an id.
                        if (dataId == null ||  (dataId instanceof Long && Long.compare(0, (Long)dataId) == 0)) {
                            return null;
                        }
                        DynamicObject obj = BusinessDataServiceHelper
                                .newDynamicObject(((BasedataProp) prop).getBaseEntityId());
                        obj.set("id", dataId); //id 是不能丢的
                        Set<String> refFields = refInfos.get(field);
                        if (refFields != null) {
                            for (String refField : refFields) {
                                obj.set(refField, wfDo.get( sourceColumn + "." + refField));
                            }
                        }
                        return obj;
                    }
                }
            }
        }
        return writeOffObject.getValue(sourceColumn);
    }

}
