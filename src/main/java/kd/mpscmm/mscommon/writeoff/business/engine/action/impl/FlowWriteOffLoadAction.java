/*
 * Loads the configuration for a flow write-off request into the config manager. It reads the
 * scheme sets whose write-off bills include the request entity and keeps the enabled ones that
 * trigger write-off on the request's operation, keyed by write-off type id. It then loads the
 * enabled types, their workflow scheme configs, their enabled schemes, the record mappings their
 * bills reference and their enabled record groups. If nothing matches, the manager is left
 * unchanged, so the later loaders find no types or schemes to work from.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;

/**
 * 流程核销加载配置：请求单据在该操作上触发核销的方案设置，及其核销类别、方案、核销记录映射与分组
 */
public class FlowWriteOffLoadAction extends AbstractWriteOffAction {

    private static final Log logger = LogFactory.getLog(FlowWriteOffLoadAction.class);

    @Override
    protected void doAction() {
        // The cast assumes the request is a FlowWriteOffReqParam; any other param type throws
        // ClassCastException.
        FlowWriteOffReqParam reqParam = (FlowWriteOffReqParam) getExecuteContext().getReqParam();
        String entity = reqParam.getReqbillEntity();
        String op = reqParam.getOperationKey();
        // 方案设置：单据在该操作上触发核销
        Map<Object, DynamicObject> schemeSets = BusinessDataServiceHelper.loadFromCache("msmod_schemeset",
                new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", entity).toArray());
        // Keyed by write-off type id, so when two enabled scheme sets match the same type, the one
        // iterated later replaces the earlier one.
        Map<Long, WorkflowSchemeConfig> flowConfigs = new HashMap<>(16);
        for (DynamicObject schemeSet : schemeSets.values()) {
            WorkflowSchemeConfig flowConfig = WorkflowSchemeConfig.build(schemeSet);
            // isEnable is checked first, so isWriteOffOperation is evaluated only for enabled
            // scheme sets.
            if (isEnable(schemeSet) && flowConfig.isWriteOffOperation(entity, op)) {
                flowConfigs.put(flowConfig.getWriteOffTypeId(), flowConfig);
            }
        }
        // Returning here also prevents the type query from running with an empty id set.
        if (flowConfigs.isEmpty()) {
            logger.info(String.format("核销平台：单据%s的操作%s没有流程核销配置。", entity, op));
            return;
        }
        WriteOffConfigManager configManager = getExecuteContext().getConfigManager();
        // Only the enabled types that were found are returned, so workflow configs for disabled or
        // missing types are never added.
        Set<Long> typeIds = loadWriteOffTypes(configManager, flowConfigs.keySet());
        for (Long typeId : typeIds) {
            configManager.addWorkflowSchemeConfig(flowConfigs.get(typeId));
        }
        // Schemes and record configs are filtered by the loaded type ids, not by every key in
        // flowConfigs.
        loadSchemes(configManager, typeIds);
        loadRecordConfigs(configManager, typeIds);
    }

    /**
     * 加载启用的核销类别
     *
     * @return 已加载的核销类别id
     */
    protected Set<Long> loadWriteOffTypes(WriteOffConfigManager configManager, Set<Long> typeIds) {
        // Collects the ids actually added, which may be fewer than the requested ids.
        Set<Long> loadedIds = new HashSet<>(16);
        Map<Object, DynamicObject> wfTypes = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype",
                new QFilter("id", "in", typeIds).toArray());
        for (DynamicObject wfType : wfTypes.values()) {
            if (isEnable(wfType)) {
                WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(wfType);
                configManager.addWriteOffTypeConfig(typeConfig);
                loadedIds.add(typeConfig.getId());
            }
        }
        return loadedIds;
    }

    /**
     * 加载核销类别下启用的方案
     */
    protected void loadSchemes(WriteOffConfigManager configManager, Set<Long> typeIds) {
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("msmod_scheme",
                new QFilter("writeofftype", "in", typeIds).toArray());
        for (DynamicObject scheme : schemes.values()) {
            if (isEnable(scheme)) {
                configManager.addSchemeContextConfig(SchemeConfig.build(scheme));
            }
        }
    }

    /**
     * 加载单据的核销记录映射与核销类别的核销记录分组
     */
    protected void loadRecordConfigs(WriteOffConfigManager configManager, Set<Long> typeIds) {
        Set<Long> mappingIds = new HashSet<>(16);
        for (Long typeId : typeIds) {
            // Each id here came from loadWriteOffTypes, so its type config was just added and the
            // lookup finds it.
            for (WriteOffBillConfig billConfig : configManager.getWfTypeConfigById(typeId).getBillConfigs()) {
                // A mapping id of 0 means no mapping. Duplicate ids across bills collapse into one
                // entry of the set.
                if (billConfig.getWfMappingId() != 0L) {
                    mappingIds.add(billConfig.getWfMappingId());
                }
            }
        }
        // The mapping query is skipped when no bill references a mapping.
        if (!mappingIds.isEmpty()) {
            Map<Object, DynamicObject> mappings = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
                    new QFilter("id", "in", mappingIds).toArray());
            for (DynamicObject mapping : mappings.values()) {
                // Mappings are added without an enable check, unlike types, schemes and record
                // groups.
                configManager.addRecordMappingConfig(RecordMappingConfig.build(mapping));
            }
        }
        // Record groups are loaded for the type ids whether or not any mapping exists.
        Map<Object, DynamicObject> recordGroups = BusinessDataServiceHelper.loadFromCache("msmod_recordfieldgroup",
                new QFilter("wftype", "in", typeIds).toArray());
        for (DynamicObject recordGroup : recordGroups.values()) {
            if (isEnable(recordGroup)) {
                configManager.addRecordGroupConfig(RecordGroupConfig.build(recordGroup));
            }
        }
    }

    /**
     * Reads the config object's enable flag; the match, share and write-back rule loaders reuse
     * this helper.
     */
    static boolean isEnable(DynamicObject configObj) {
        return configObj.getBoolean("enable");
    }
}
