/*
 * Pushes source bills through document conversion to a target entity and reads bill link tracking
 * in both directions. push and push4Result build PushArgs from the source bill ids through a
 * private overload, add the configured row limit, run ConvertServiceHelper.push and load the
 * resulting target bills with their reference data. loadNearUpBillIds walks upstream link trees to
 * find source bill ids of a given entity. loadAllTargetRowIdsMap and loadTargetRowIdsMap walk
 * downstream trees and group target entry ids by target entity. No state is kept between calls.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据转换helper
 */
public class BOTPHelper {

    private static final Log logger = LogFactory.getLog(BOTPHelper.class);

    /**
     * 按配置下推单据
     * 
     * @param sourceEntity 源单实体编码
     * @param targetEntity 目标单实体编码
     * @param ruleId 转换规则ID
     * @param sourceBillPks 需要转换的源单单据pkid集合
     * @return 目标单单据DynamicObject集合
     */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks, Map<String, String> paramMap) {
        // paramMap must be non-null, because the overload calls isEmpty on it.
        ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks, paramMap);
        if (!result.isSuccess()) {
            // A failed conversion becomes a KDBizException carrying the message and the per-bill
            // reports, and no target bills are loaded.
            throw new KDBizException(new ErrorCode("botp", result.getMessage()), new Object[] {result.getBillReports()});
        } else {
            //获取下推之后的目标单
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                // Target bills are loaded with reference data filled in through
                // BusinessDataServiceHelper.loadRefence.
                public void fillReferenceData(Object[] dataObjs, IDataEntityType entityType) {
                    BusinessDataServiceHelper.loadRefence(dataObjs, entityType);
                }
            };
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
            return result.loadTargetDataObjects(refDataProvider, mainType);
        }
    }

    /**
     * 按配置下推单据
     * 
     * @param sourceEntity 源单实体编码
     * @param targetEntity 目标单实体编码
     * @param ruleId 转换规则ID
     * @param sourceBillPks 需要转换的源单单据pkid集合
     * @return 包含目标单单据集合及失败时转换结果的map
     */
    public static Map<String, Object> push4Result(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks) {
        Map<String, Object> map = new HashMap<>();
        ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks);
        // Overall success is not enough; any single bill report that failed also counts as
        // failure. Example: with three reports where the second failed, fail is set and the scan
        // stops there.
        boolean fail = false;
        for (SourceBillReport billReport : result.getBillReports()) {
            if (!billReport.isSuccess()) {
                fail = true;
                break;
            }
        }
        if (!result.isSuccess() || fail) {
            // The raw result is exposed under "convertResult" only on failure, so callers can
            // treat its presence as the error signal.
            map.put("convertResult", result);
        }
        //获取下推之后的目标单
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            public void fillReferenceData(Object[] dataObjs, IDataEntityType entityType) {
                BusinessDataServiceHelper.loadRefence(dataObjs, entityType);
            }
        };
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
        // Target bills are loaded even on partial failure, so "trgBills" is always present.
        map.put("trgBills", result.loadTargetDataObjects(refDataProvider, mainType));

        return map;
    }

    /**
     * 下推返回报告
     */
    private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks) {
        logger.info("------BOTPHelper.push()------ ruleid = " + ruleId + ", srcEntity = " + sourceEntity + ", trgEntity = " + targetEntity);
        // Creates one selected row per source bill id, carrying only the primary key.
        List<ListSelectedRow> selectedRows = new ArrayList<>(64);
        for (Long pk : sourceBillPks) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            selectedRows.add(row);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        // With a null rule id, no rule is set on the args.
        if (ruleId != null) {
            args.setRuleId(ruleId);
        }
        //下推最大值
        args.addCustomParam("bos_max_push_rows", getMaxPushRows());
        // Sets the rights flag to true for this push.
        args.setHasRight(true);
        args.setSelectedRows(selectedRows);
        // 执行下推操作
        return ConvertServiceHelper.push(args);
    }

    /**
     * 下推返回报告
     */
    private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks,
        Map<String, String> paramMap) {
        logger.info("------BOTPHelper.push()------ ruleid = " + ruleId + ", srcEntity = " + sourceEntity + ", trgEntity = " + targetEntity);
        List<ListSelectedRow> selectedRows = new ArrayList<>(32);
        for (Long pk : sourceBillPks) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            selectedRows.add(row);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        if (ruleId != null) {
            args.setRuleId(ruleId);
        }
        // Caller parameters are added before the row limit, so the limit is the last custom
        // parameter set.
        if(!paramMap.isEmpty()) {
            Set<Map.Entry<String, String>> entries = paramMap.entrySet();
            for(Map.Entry<String, String> entry : entries) {
                args.addCustomParam(entry.getKey(), entry.getValue());
            }
        }
        //下推最大值
        args.addCustomParam("bos_max_push_rows", getMaxPushRows());
        args.setHasRight(true);
        args.setSelectedRows(selectedRows);
        // 执行下推操作
        return ConvertServiceHelper.push(args);
    }

    public static String getMaxPushRows() {
        String maxRows = StdConfig.get("bos_max_push_rows");
        // Falls back to the string "20000" when the configuration value is null or empty.
        return ObjectUtils.isEmpty(maxRows) ? "20000" : maxRows;
    }

    /**
     * 单据追踪-取上游单据pkid
     *
     * @param entityNumber 下游单据标识
     * @param upEntityNumber 上游单据标识
     * @param ids 单据pkids
     * @return map(下游单据pkid:上游单据pkid集合)
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entityNumber, String upEntityNumber, Long[] ids) {
        Map<Long, List<Long>> resultMap = new HashMap<>(ids.length);
        // The upstream entity number is passed as both entity and table name to get its table id,
        // which upstream nodes are then matched against.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(upEntityNumber, upEntityNumber);
        Long upTableId = tableDefine.getTableId();
        // Link nodes are requested with an empty entry name for the given bill ids.
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, "", ids);
        // When no nodes come back, the empty map is returned.
        if (bfRowLinkUpNodes != null && bfRowLinkUpNodes.size() >= 1) {
            for (Long id : ids) {
                // Keeps only the root nodes that belong to this bill.
                List<BFRowLinkUpNode> nodes = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getBillId().compareTo(id) == 0).collect(Collectors.toList());
                List<Long> srcPks = new ArrayList<>(10);
                for (BFRowLinkUpNode node : nodes) {
                    List<BFRowLinkUpNode> sourceNodes = findSourceNodes(node, upTableId, id);
                    List<Long> pkList = sourceNodes.stream().map(srcNode -> srcNode.getRowId().getBillId()).collect(Collectors.toList());
                    srcPks.addAll(pkList);
                }
                // Bills with no matching upstream bill are left out of the map. Ids in a list can
                // repeat when several rows link to the same source bill.
                if (!srcPks.isEmpty()) {
                    resultMap.put(id, srcPks);
                }
            }
            return resultMap;
        } else {
            return resultMap;
        }
    }

    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        // A node counts when it lies in the upstream table and belongs to a different bill. The
        // search stops there, so older ancestors in the same table beyond it are not collected.
        // Otherwise its source nodes are searched recursively, and a non-matching leaf yields an
        // empty list. Example: if bill 5 links to a row of bill 9 in the upstream table, the
        // result is [9].
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }
        return nodes;
    }

    /**
     * 单据追踪-取指定目标单的下游分录pkid
     *
     * @param sourceEntityName 源单实体编码
     * @param sourceEntryName 源单实体分录标识
     * @param sourceEntryIds 源单分录pkid集合
     * @param targetEntityName 目标单实体标识
     * @return map(源单分录pkid:目标单分录pkid集合)
     */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String sourceEntityName, String sourceEntryName, Long[] sourceEntryIds, String targetEntityName) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        Map<Long, Map<String, Set<Long>>> allTargetRowIdsMap = loadAllTargetRowIdsMap(sourceEntityName, sourceEntryName, sourceEntryIds);
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : allTargetRowIdsMap.entrySet()) {
            // A source entry with no set, or an empty set, for the requested entity is omitted, so
            // only entries with at least one target row appear.
            Set<Long> specifiedTargetEntryIds = entry.getValue().getOrDefault(targetEntityName, new HashSet<>(16));
            if (ObjectUtils.isEmpty(specifiedTargetEntryIds)) {
                continue;
            }
            result.put(entry.getKey(), specifiedTargetEntryIds);
        }
        return result;
    }

    /**
     * 单据追踪 - 前->后 loadLinkDownNodes
     *
     * @param sourceEntityName 源单据标识
     * @param sourceEntryName 源单分录标识
     * @param sourceEntryIds 源单分录pkids
     * @return Map<Long, Map<String, Set<Long>>> <源单分录pkid,Map<目标单据标识,目标分录pkids>>
     */
    public static Map<Long, Map<String, Set<Long>>> loadAllTargetRowIdsMap(String sourceEntityName, String sourceEntryName,
                                                                           Long[] sourceEntryIds) {
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>(16);
        // The platform returns downstream link trees for the given source entry ids of the named
        // entry.
        List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(sourceEntityName, sourceEntryName, sourceEntryIds);
        if (bfRowLinkDownNodes != null && bfRowLinkDownNodes.size() >= 1) {
            for (Long entryId : sourceEntryIds) {
                // Picks the root nodes for this source entry. Each one gets a fresh map, filled by
                // a full walk of its target tree and stored under the entry id.
                List<BFRowLinkDownNode> nodes = bfRowLinkDownNodes.stream().filter(bfRowLinkDownNode -> bfRowLinkDownNode.getRowId().getEntryId().compareTo(entryId) == 0).collect(Collectors.toList());
                for (BFRowLinkDownNode node : nodes) {
                    Map<String, Set<Long>> resultMap = new HashMap<>();
                    findTargetNodesByEntry(node, entryId, resultMap);
                    result.put(entryId, resultMap);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    private static void findTargetNodesByEntry(BFRowLinkDownNode node, Long entryId, Map<String, Set<Long>> resultMap) {
        // The root row carries the source entry id itself and is skipped. Every other node adds
        // its entry id to the set of the entity that owns its table.
        if (node.getRowId().getEntryId().compareTo(entryId) != 0) {
            TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(node.getRowId().getMainTableId());
            String targetEntityName = tableDefine.getEntityNumber();
            // A set is created on first use for each entity, and the HashSet drops repeated entry
            // ids.
            Set<Long> targetEntryIds = resultMap.get(targetEntityName);
            if (targetEntryIds == null) {
                targetEntryIds = new HashSet<>();
                resultMap.put(targetEntityName, targetEntryIds);
            }
            targetEntryIds.add(node.getRowId().getEntryId());
        }
        // Recursion continues through all target nodes at every depth. Example: if entry 100 was
        // pushed to entry 200 of entity A and then to entry 300 of entity B, the result is
        // {A=[200], B=[300]}.
        for (BFRowLinkDownNode tNode : node.getTNodes().values()) {
            findTargetNodesByEntry(tNode, entryId, resultMap);
        }
    }
}
