/*
 * Maps each entry row of a set of bills to the rows of a target bill type reached through BOTP
 * link tracking, either upstream or downstream. Both public methods flatten the bill-id to
 * entry-ids map into id arrays and load link trees from BFTrackerServiceHelper. For every loaded
 * root, the overloaded findSourceNodes then runs a depth-first search for the nearest nodes that
 * sit on the target's main table and belong to other bills. Results are keyed by the entry id of
 * the root row, and nothing is kept between calls.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

public class BillBotpLinkInfoManager {
    

    
    /**
     * 根据当前单据分录向上追溯，找出目标单据中的来源行
     * @param curEntity
     * @param curEntryKey
     * @param billToFieldIds
     * @param targetEntity
     * @return
     */
    public Map<Long, List<BFRowId>> findLinkUpNodes(String curEntity, String curEntryKey, Map<Long, Set<Long>> billToFieldIds, String targetEntity) {
        // Keys are the current bill ids, and all value sets are merged into one entry-id set. The
        // tracker is therefore asked about every listed entry of every listed bill in one call.
        Long[] curIds = billToFieldIds.keySet().toArray(new Long[0]);
        Set<Long> entryIdSets = new HashSet<>(16);
        for(Set<Long> entrys : billToFieldIds.values()) {
            entryIdSets.addAll(entrys);
        }
        Long[] curEntryIds = entryIdSets.toArray(new Long[entryIdSets.size()]);
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntryKey, curIds, curEntryIds , null);
        // With no links, the immutable empty map is returned, so callers cannot add to it.
        if(linkUpNodes == null || linkUpNodes.isEmpty()) {
            return Collections.emptyMap();
        }
        // Matches are recognised by the main table id of the target entity, not by its name.
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);
        Long upTableId = tableDefine.getTableId();
        Map<Long, List<BFRowId>> nodes = new HashMap<>(16);
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            Long srcEntryId = linkUpNode.getRowId().getEntryId();
            List<BFRowId> rowIds = new ArrayList<>(16);
            // Example: tracing entry 5 of bill 100 up a chain 100 → 200 → 300, where only 300 is
            // of the target entity, returns the row id of 300 under key 5. A branch that never
            // reaches the target adds nothing.
            List<BFRowLinkUpNode> sourceNodes = findSourceNodes(linkUpNode, upTableId, billToFieldIds.keySet());
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                rowIds.add(sourceNode.getRowId());
            }
            // Row ids found from different roots that share an entry id are appended to the list
            // MapUtils returns for that key.
            MapUtils.mapGetListValue(nodes, srcEntryId).addAll(rowIds);
        }
        return nodes;
    }
    
    /**
     * 找出下节点
     * @param curEntity
     * @param curEntryKey
     * @param billToFieldIds
     * @param targetEntity
     * @return
     */
    public Map<Long, List<BFRowId>> findLinkDownNodes(String curEntity, String curEntryKey, Map<Long, Set<Long>> billToFieldIds, String targetEntity) {
        Long[] curIds = billToFieldIds.keySet().toArray(new Long[0]);
        Set<Long> entryIdSets = new HashSet<>(16);
        for(Set<Long> entrys : billToFieldIds.values()) {
            entryIdSets.addAll(entrys);
        }
        Long[] curEntryIds = entryIdSets.toArray(new Long[entryIdSets.size()]);
        List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(curEntity, curEntryKey, curIds, curEntryIds , null);
        if(linkDownNodes == null || linkDownNodes.isEmpty()) {
            return Collections.emptyMap();
        }
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);
        Long upTableId = tableDefine.getTableId();
        Map<Long, List<BFRowId>> nodes = new HashMap<>(16);
        for (BFRowLinkDownNode linkDwonNode : linkDownNodes) {
            Long srcEntryId = linkDwonNode.getRowId().getEntryId();
            List<BFRowId> rowIds = new ArrayList<>(16);
            // This is the same search as the upstream case, but it follows target nodes
            // (getTNodes) toward downstream bills.
            List<BFRowLinkDownNode> sourceNodes = findSourceNodes(linkDwonNode, upTableId, billToFieldIds.keySet());
            for (BFRowLinkDownNode sourceNode : sourceNodes) {
                rowIds.add(sourceNode.getRowId());
            }
            MapUtils.mapGetListValue(nodes, srcEntryId).addAll(rowIds);
        }
        return nodes;
    }
    
    /**
     * 向上追述来源
     * @param sMainTableId
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId , Set<Long> ids) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        // A node is kept when it sits on the target table and belongs to a bill outside the
        // starting set. This keeps the starting bills out of the result when the target entity is
        // the current one. Once a node is kept, its own sources are not explored, so only the
        // nearest match on each branch is returned.
        if(node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && !ids.contains(node.getRowId().getBillId())){
            nodes.add(node);
        }else {
            // Otherwise every source node is searched recursively, and their matches are
            // concatenated in map iteration order.
            for(BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode ,sMainTableId ,ids ));
            }
        }
        return nodes;
    }
    
    /**
     * 向下追述
     * @param sMainTableId
     */
    private static List<BFRowLinkDownNode> findSourceNodes(BFRowLinkDownNode node, Long sMainTableId , Set<Long> ids) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>(10);
        // Same keep-or-descend rule as the upstream search, applied while walking target nodes.
        if(node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && !ids.contains(node.getRowId().getBillId())){
            nodes.add(node);
        }else {
            for(BFRowLinkDownNode sNode : node.getTNodes().values()) {
                nodes.addAll(findSourceNodes(sNode ,sMainTableId ,ids ));
            }
        }
        return nodes;
    }
    

    
    
}
