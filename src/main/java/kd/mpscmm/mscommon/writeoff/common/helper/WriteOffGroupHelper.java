/*
 * Turns bill data into write-off objects and groups them for matching. Every builder ends in
 * build, which takes the main field value, subtracts any amount already recorded in a snapshot,
 * and stores the difference as the object's current write-off number. Full bill packages are first
 * flattened by toBillRows into plain per-entry rows shaped like query results. groupByMatchRule
 * then groups objects by source field values plus match plugin values, and splitByShareRule may
 * split those groups again per share-rule bill config. getMatchedObjAndRemove changes the list
 * passed to it.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销对象构建与分组：单据数据行 → 核销对象（主字段值扣减核销快照为本次可核销数），核销对象按匹配规则、分摊规则分组
 */
public class WriteOffGroupHelper {

    /**
     * This property is read as the bill id of a row. Entry-level ids are kept off this bare name
     * so that it still means the bill header id.
     */
    private static final String ID = "id";

    private WriteOffGroupHelper() {
    }

    /**
     * 单据数据行的核销对象，扣减该单据的核销快照
     */
    public static List<WriteOffObject> buildWriteOffObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, DynamicObject billRow) {
        // Loads a snapshot context for this one bill id only, so the objects are reduced by this
        // bill's snapshot amounts.
        WFSnapshotContext snapshotContext = new WFSnapshotContext(typeConfig);
        snapshotContext.loadSnapShootMap(Collections.singletonList(billRow.get(ID)), billConfig.getBillType());
        return buildWriteOffObjects(typeConfig, billConfig, billRow, snapshotContext);
    }

    /**
     * This variant takes a caller-supplied snapshot context, so one loaded context can serve many
     * bills. A row whose type is not a MainEntityType, such as a query result row, gives one
     * object. A full bill package gives one object per row of the main-field entry.
     */
    public static List<WriteOffObject> buildWriteOffObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, DynamicObject billRow,
            WFSnapshotContext snapshotContext) {
        WFFieldInfo mainColumn = billConfig.getWriteOffColumnConfig().getWfFieldInfo();
        if (!(billRow.getDataEntityType() instanceof MainEntityType)) {
            return Collections.singletonList(build(typeConfig, billConfig, mainColumn, billRow, snapshotContext, false));
        }
        // 单据数据包（按id加载的单据）按主字段分录展开为数据行
        List<WriteOffObject> objects = new ArrayList<>(16);
        for (DynamicObject row : toBillRows(billRow, billConfig.getMainFieldEntry())) {
            objects.add(build(typeConfig, billConfig, mainColumn, row, snapshotContext, false));
        }
        return objects;
    }

    /**
     * With a non-null type context its snapshot is subtracted; with a null context no snapshot is
     * subtracted, and the write-off number equals the full main field value.
     */
    public static WriteOffObject buildWriteOffObject(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, DynamicObject billRow,
            WriteOffTypeContext typeContext) {
        WFFieldInfo mainColumn = billConfig.getWriteOffColumnConfig().getWfFieldInfo();
        return build(typeConfig, billConfig, mainColumn, billRow, typeContext == null ? null : typeContext.getSnapshotContext(), false);
    }

    /**
     * 按分摊规则分子取值的核销对象
     */
    public static WriteOffObject buildWriteOffObject(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            ShareRuleBillConfig shareRuleBillConfig, DynamicObject billRow, WriteOffTypeContext typeContext) {
        // Takes the value from the share rule's numerator field instead of the write-off column,
        // and subtracts no snapshot.
        return build(typeConfig, billConfig, shareRuleBillConfig.getNumerator().getWfFieldInfo(), billRow, null, false);
    }

    /**
     * Wraps the numerator-based object in a one-element list and passes no type context.
     */
    public static List<WriteOffObject> buildSubShareObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            ShareRuleBillConfig shareRuleBillConfig, DynamicObject billRow) {
        return Collections.singletonList(buildWriteOffObject(typeConfig, billConfig, shareRuleBillConfig, billRow, null));
    }

    /**
     * 辅助分摊单的核销对象
     */
    public static List<WriteOffObject> buildShareAssistObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            DynamicObjectCollection billRows, WFFieldInfo mainColumn) {
        // Objects come from createShareAssit and no snapshot is subtracted, so each write-off
        // number is the raw value of the given mainColumn on that row.
        List<WriteOffObject> objects = new ArrayList<>(billRows.size());
        for (DynamicObject billRow : billRows) {
            objects.add(build(typeConfig, billConfig, mainColumn, billRow, null, true));
        }
        return objects;
    }

    /**
     * 自动生成单据（未保存的单据数据包）按主字段分录展开为数据行后构建核销对象
     */
    public static List<WriteOffObject> buildAutoWriteOffObjects(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            DynamicObject autoBill, WriteOffTypeContext typeContext) {
        // No snapshot context is passed, so each row's write-off number is its full main field
        // value.
        WFFieldInfo mainColumn = billConfig.getWriteOffColumnConfig().getWfFieldInfo();
        List<WriteOffObject> objects = new ArrayList<>(16);
        for (DynamicObject row : toBillRows(autoBill, billConfig.getMainFieldEntry())) {
            objects.add(build(typeConfig, billConfig, mainColumn, row, null, false));
        }
        return objects;
    }

    /**
     * 取出满足流程单据操作配置条件的核销对象，并从原集合移除
     */
    public static List<WriteOffObject> getMatchedObjAndRemove(WorkflowBillOperateConfig wfFlowConfig, List<WriteOffObject> writeOffObjects) {
        List<WriteOffObject> matched = new ArrayList<>(writeOffObjects.size());
        // The iterator's remove shrinks the caller's list in place, so the list must support
        // removal. An object moves only when both the normal condition and the high condition
        // pass.
        for (Iterator<WriteOffObject> iterator = writeOffObjects.iterator(); iterator.hasNext();) {
            WriteOffObject writeOffObject = iterator.next();
            if (wfFlowConfig.checkCondtion(writeOffObject) && wfFlowConfig.checkHighCondtion(writeOffObject)) {
                matched.add(writeOffObject);
                iterator.remove();
            }
        }
        return matched;
    }

    /**
     * 按匹配规则分组：匹配条件的来源字段值与匹配插件的取值都相同的核销对象为一组
     */
    public static List<WriteOffMatchGroup> groupByMatchRule(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            SchemeContextConfig schemeContextConfig, SchemeConfig schemeConfig, MatchRuleConfig matchRuleConfig,
            List<WriteOffObject> writeOffObjects, PluginFactory pluginFactory) {
        // Collects the distinct source field keys of all relations promoted by this bill alias, in
        // first-seen order, so every object builds its key from the same fields in the same order.
        List<String> srcFields = new ArrayList<>(8);
        for (MatchRelationConfig relationConfig : matchRuleConfig.getByPromoter(billConfig.getBillAlias())) {
            for (MatchConditionConfig conditionConfig : relationConfig.getMatchConditionConfigs()) {
                if (!srcFields.contains(conditionConfig.getSrcBillFieldKey())) {
                    srcFields.add(conditionConfig.getSrcBillFieldKey());
                }
            }
        }
        MatchPluginProxy matchPluginProxy = pluginFactory.createMatchPluginProxy(typeConfig, matchRuleConfig);
        Map<String, WriteOffMatchGroup> groups = new LinkedHashMap<>(16);
        for (WriteOffObject writeOffObject : writeOffObjects) {
            List<Object> matchKeys = new ArrayList<>(srcFields.size());
            for (String srcField : srcFields) {
                Object value = writeOffObject.getValue(srcField);
                // Base data values are reduced to their primary key, so two rows pointing at the
                // same record give equal key parts.
                matchKeys.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // Plugin match values are appended after the field values, in the order the plugin
            // returns them.
            for (MatchPluginResult result : matchPluginProxy.matchCondition(writeOffObject)) {
                matchKeys.add(result.getMatchValue());
            }
            // The group key is the list's string form. For example, field ids 100 and 200 with
            // plugin value A give "[100, 200, A]". Objects whose key lists print alike share a
            // group.
            String groupKey = String.valueOf(matchKeys);
            // A group is created for the first object with a new key and keeps that object's key
            // list; LinkedHashMap keeps groups in first-seen order.
            WriteOffMatchGroup group = groups.computeIfAbsent(groupKey, key -> {
                WriteOffMatchGroup newGroup = WriteOffMatchGroup.build(typeConfig, billConfig, schemeConfig, new ArrayList<>(16));
                newGroup.setSchemeContextConfig(schemeContextConfig);
                newGroup.setGroupKey(key);
                newGroup.setMatchKeys(matchKeys);
                return newGroup;
            });
            group.getWriteOffObjects().add(writeOffObject);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * 按分摊规则拆分分组：每个分组按核销对象满足的分摊规则单据拆开，不满足任何分摊单据条件的对象不参与
     */
    public static List<WriteOffMatchGroup> splitByShareRule(List<WriteOffMatchGroup> groups, ShareRuleConfig shareRuleConfig) {
        List<WriteOffMatchGroup> shareGroups = new ArrayList<>(groups.size());
        for (WriteOffMatchGroup group : groups) {
            // Within one source group, each share-rule bill config found gets its own clone of
            // that group, carrying the config, in first-seen order.
            Map<ShareRuleBillConfig, WriteOffMatchGroup> splitGroups = new LinkedHashMap<>(4);
            for (WriteOffObject writeOffObject : group.getWriteOffObjects()) {
                ShareRuleBillConfig shareRuleBillConfig = shareRuleConfig.getShareBillConifg(writeOffObject);
                // Objects with no share-rule bill config are left out. A source group whose
                // objects all lack one yields no group at all.
                if (shareRuleBillConfig == null) {
                    continue;
                }
                splitGroups.computeIfAbsent(shareRuleBillConfig, key -> {
                    WriteOffMatchGroup newGroup = group.doClone();
                    newGroup.setShareRuleBillConfig(shareRuleConfig, key);
                    return newGroup;
                }).getWriteOffObjects().add(writeOffObject);
            }
            shareGroups.addAll(splitGroups.values());
        }
        return shareGroups;
    }

    /**
     * Stores the type, bill config, row and column on a new object. It sets the surplus primary
     * value to the full main field value, and both current and write-off numbers to that value
     * minus the snapshot; for example, main 100 with 30 in the snapshot gives 70.
     */
    private static WriteOffObject build(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, WFFieldInfo mainColumn,
            DynamicObject billRow, WFSnapshotContext snapshotContext, boolean isShareAssist) {
        WriteOffObject writeOffObject = isShareAssist ? WriteOffObject.createShareAssit() : new WriteOffObject();
        writeOffObject.setTypeConfig(typeConfig);
        writeOffObject.setWriteOffBillConfig(billConfig);
        writeOffObject.getWriteOffObjectBase().setWfTypeEntity(typeConfig.getObj());
        writeOffObject.setWriteOffObject(billRow);
        writeOffObject.setPrimaryColumn(mainColumn);
        BigDecimal value = mainColumn.getMainFieldCalClass().mainFieldCal(billRow);
        // A null result of the main field calculation counts as zero, so the subtraction below
        // never sees null.
        value = value == null ? BigDecimal.ZERO : value;
        BigDecimal snapShotValue = BigDecimal.ZERO;
        if (snapshotContext != null) {
            String idKey = mainColumn.getWfCalcFieldIdName();
            // The entry sign is the id field name up to its last dot; for example, "entry.id"
            // gives "entry", and a name without a dot gives "" for header-level fields.
            String entrySign = idKey.contains(".") ? idKey.substring(0, idKey.lastIndexOf('.')) : "";
            // toLong parses the string form of both ids, so a non-numeric id value raises
            // NumberFormatException here.
            snapShotValue = snapshotContext.getSnapShotValue(mainColumn.getWriteOffFieldKey(), toLong(billRow.get(ID)),
                billConfig.getBillType(), toLong(writeOffObject.getWriteOffObjectPk()), entrySign);
        }
        BigDecimal curValue = value.subtract(snapShotValue);
        writeOffObject.setSurplusPrimaryValue(value);
        writeOffObject.setCurWriteOffNumber(curValue);
        writeOffObject.setWriteOffNumber(curValue);
        return writeOffObject;
    }

    /**
     * 单据数据包按分录展开为查询结果形式的数据行：单据头字段按字段名，分录字段按“分录.字段”及字段名，基础资料取id
     */
    private static List<DynamicObject> toBillRows(DynamicObject bill, String entryKey) {
        // Header values are copied into every entry row. Entry values put afterwards replace
        // header values that share the same bare name, except "id".
        Map<String, Object> headValues = getSimpleValues(bill, null);
        List<Map<String, Object>> rowValues = new ArrayList<>(16);
        // Without an entry key the bill gives one row of header values. An entry key with an empty
        // collection gives no rows, so no objects are built.
        if (StringUtils.isEmpty(entryKey)) {
            rowValues.add(headValues);
        } else {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                Map<String, Object> values = new LinkedHashMap<>(headValues);
                values.putAll(getSimpleValues(entry, entryKey));
                rowValues.add(values);
            }
        }
        List<DynamicObject> rows = new ArrayList<>(rowValues.size());
        for (Map<String, Object> values : rowValues) {
            // Each row gets its own dynamic type with one Object-typed property per key, so it can
            // be read by field name like a query result row.
            DynamicObjectType rowType = new DynamicObjectType("PlainObject");
            for (String key : values.keySet()) {
                rowType.registerSimpleProperty(new DynamicSimpleProperty(key, Object.class, null));
            }
            DynamicObject row = new DynamicObject(rowType);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, Object> getSimpleValues(DynamicObject data, String entryKey) {
        Map<String, Object> values = new LinkedHashMap<>(16);
        for (IDataEntityProperty prop : data.getDataEntityType().getProperties()) {
            // Collection properties such as entries are skipped, and only simple and reference
            // values are copied.
            if (prop instanceof ICollectionProperty) {
                continue;
            }
            Object value = data.get(prop.getName());
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (entryKey == null) {
                values.put(prop.getName(), value);
            } else {
                values.put(entryKey + "." + prop.getName(), value);
                // The entry id is stored only under "entry.id", so the bare "id" keeps the bill
                // header id that build reads as the bill id.
                if (!ID.equals(prop.getName())) {
                    values.put(prop.getName(), value);
                }
            }
        }
        return values;
    }

    private static Long toLong(Object value) {
        // Null stays null, and anything else is parsed from its string form; for example, 123 and
        // "123" both give 123L.
        return value == null ? null : Long.valueOf(value.toString());
    }
}
