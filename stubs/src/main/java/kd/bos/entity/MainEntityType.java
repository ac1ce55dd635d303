/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the head entity of a form (base data, plain entity), with all
 * its entries and fields.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {

    private String appId;

    private String inheritPath;

    public MainEntityType(String name) {
        super(name);
    }

    /** 全部实体（单据头及各级分录），按标识。 */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>(16);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                collect((EntityType) ((DynamicCollectionProperty) p).getItemType(), all);
            }
        }
    }

    /** 全部字段（含分录字段），按标识。 */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(16);
        for (EntityType type : getAllEntities().values()) {
            type.getFields().forEach(fields::putIfAbsent);
        }
        return fields;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** 继承的父实体的标识（此处即父实体编码），无继承时为 null。 */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }
}
