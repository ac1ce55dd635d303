/*
 * For each write-off type in the config manager, registers in the bill field info manager the
 * field keys each bill of that type must be queried with. These are base fields, the bill number,
 * write-off calculation fields, condition fields, mapping source fields, sort fields of the type's
 * schemes, workflow operation condition fields, and fields declared by plugins. Every key passes
 * through addSelectField, which drops empty keys and keys whose first segment is not found in the
 * entity metadata. Mapping and scheme configs are read from the config manager, so they must be
 * loaded before this action runs.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;

/**
 * 登记核销单据的取数字段：单据基本字段、主字段、条件字段、核销记录映射的来源字段、排序字段与插件声明的字段
 */
public class BillSelectFieldLoadAction extends AbstractWriteOffAction {

    /** 单据都要取的字段 **/
    private static final String[] BASE_FIELDS = {"id", "org", "billstatus"};

    @Override
    protected void doAction() {
        WriteOffConfigManager configManager = getExecuteContext().getConfigManager();
        BillFieldInfoManager fieldInfo = getExecuteContext().getBillFieldInfo();
        for (WriteOffTypeConfig typeConfig : configManager.getAllWriteOffTypeConfigs()) {
            // Collects this type's bill entities, which are used at the end to keep only plugin
            // fields that belong to those bills.
            Set<String> entities = new HashSet<>(8);
            for (WriteOffBillConfig billConfig : typeConfig.getBillConfigs()) {
                String entity = billConfig.getBillType();
                entities.add(entity);
                addBillFields(configManager, fieldInfo, typeConfig, billConfig);
            }
            WorkflowSchemeConfig flowConfig = configManager.getWorkflowSchemeByWriteOffTypeId(typeConfig.getId());
            // A type may have no workflow scheme; in that case no operation condition fields are
            // added.
            if (flowConfig != null) {
                for (WorkflowBillOperateConfig operateConfig : flowConfig.getBillOperateConfigs()) {
                    addSelectFields(fieldInfo, operateConfig.getBillType(), operateConfig.getConditionFields());
                }
            }
            // 扩展插件声明的字段
            Map<String, Set<String>> pluginFields = WfPluginExtFactory.getPrePareFieldMap(typeConfig);
            for (IWriteOffStrategyPlugin strategyPlugin : WfPluginExtFactory.execute(typeConfig)) {
                Map<String, Set<String>> propKeys = strategyPlugin.preparePropKey();
                if (propKeys != null) {
                    // Each plugin's keys are merged per entity; computeIfAbsent creates the set
                    // the first time an entity appears, so two plugins naming the same entity add
                    // to one set. A null result from a plugin is skipped.
                    propKeys.forEach((entity, fields) -> pluginFields.computeIfAbsent(entity, k -> new HashSet<>(16)).addAll(fields));
                }
            }
            pluginFields.forEach((entity, fields) -> {
                // Plugin fields for an entity that is not a bill of this type are dropped. For
                // example, if a plugin names an entity outside the type's bill configs, nothing is
                // registered for it.
                if (entities.contains(entity)) {
                    addSelectFields(fieldInfo, entity, fields);
                }
            });
        }
    }

    private void addBillFields(WriteOffConfigManager configManager, BillFieldInfoManager fieldInfo,
                               WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig) {
        String entity = billConfig.getBillType();
        // The metadata is looked up only to test for BillEntityType, because only bill entities
        // have a bill number field to add.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        addSelectFields(fieldInfo, entity, Arrays.asList(BASE_FIELDS));
        if (entityType instanceof BillEntityType) {
            addSelectField(fieldInfo, entity, ((BillEntityType) entityType).getBillNo());
        }
        // Calculation fields are added only when the bill has a write-off column config.
        if (billConfig.getWriteOffColumnConfig() != null) {
            WFFieldInfo wfFieldInfo = billConfig.getWriteOffColumnConfig().getWfFieldInfo();
            addSelectField(fieldInfo, entity, wfFieldInfo.getWfCalcFieldIdName());
            addSelectFields(fieldInfo, entity, wfFieldInfo.getMainFieldCalClass().calNeedFields());
        }
        addSelectFields(fieldInfo, entity, billConfig.getConditionFields());
        // A mapping id of 0 means the bill has no record mapping. A nonzero id is resolved from
        // the config manager, so that mapping must have been loaded earlier.
        if (billConfig.getWfMappingId() != 0L) {
            RecordMappingConfig mappingConfig = configManager.getMappingConfigById(billConfig.getWfMappingId());
            addMappingFields(fieldInfo, entity, mappingConfig.getRecordHeadColumnConfigs());
            addMappingFields(fieldInfo, entity, mappingConfig.getRecordEntryColumnConfigs());
        }
        // Sort fields come from every loaded scheme of this type and are matched to this bill by
        // its alias, not by its bill type.
        for (SchemeConfig schemeConfig : configManager.getAllSchemeConfigs()) {
            if (typeConfig.getId().equals(schemeConfig.getWriteOffTypeId())) {
                for (BillSortConfig sortConfig : schemeConfig.getBillSortConfigsByBillTypeKey(billConfig.getBillAlias())) {
                    addSelectField(fieldInfo, entity, sortConfig.getSortField());
                }
            }
        }
    }

    private static void addMappingFields(BillFieldInfoManager fieldInfo, String entity, Collection<RecordColumnConfig> columnConfigs) {
        for (RecordColumnConfig columnConfig : columnConfigs) {
            // When the select value is "1", the column comes from a formula and each formula
            // variable is registered. Otherwise only the source column is registered.
            if ("1".equals(columnConfig.getSelectValue())) {
                BOSExpression function = columnConfig.getFunction();
                addSelectFields(fieldInfo, entity, function.getVars());
            } else {
                addSelectField(fieldInfo, entity, columnConfig.getSourceColumn());
            }
        }
    }

    static void addSelectFields(BillFieldInfoManager fieldInfo, String entity, Collection<String> fields) {
        for (String field : fields) {
            addSelectField(fieldInfo, entity, field);
        }
    }

    /**
     * 登记单据字段，单据上没有的字段（如公式中的变量curdata）忽略
     */
    static void addSelectField(BillFieldInfoManager fieldInfo, String entity, String field) {
        // An empty field or entity registers nothing.
        if (StringUtils.isEmpty(field) || StringUtils.isEmpty(entity)) {
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        // Only the first segment of a dotted key is required to exist on the entity; for entry
        // keys the second segment is also checked, and later segments are never checked.
        String[] keys = field.split("\\.");
        IDataEntityProperty firstProp = entityType.findProperty(keys[0]);
        if (firstProp == null) {
            return;
        }
        // For example, "entry.qty" where entry is an entry property counts as an entry field and
        // is registered only if qty is found on the entity. "entry.seq", "entry.id" and
        // single-segment keys are registered once their first segment exists.
        boolean isEntryField = firstProp instanceof EntryProp && keys.length >= 2 && !"seq".equals(keys[1]) && !"id".equals(keys[1]);
        if (!isEntryField || entityType.findProperty(keys[1]) != null) {
            fieldInfo.addFullFieldKey(entity, field);
        }
    }
}
