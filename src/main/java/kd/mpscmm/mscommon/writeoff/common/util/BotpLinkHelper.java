/*
 * Resolves BOTP link relations between bills: upstream source and target bill pairs, the row or
 * bill ids linked in the track-down or track-up direction, and the upstream key of a pushed-down
 * bill. Link data comes from BOTPHelper and BillBotpLinkInfoManager. The results are plain strings
 * or id sets that callers compare as keys. When buildUpBillId finds no link row, it falls back to
 * CommonUtils.getWfBillKey, so both of its key forms have the same two-part shape joined by #.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillBotpLinkInfoManager;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;

/**
 * BOTP关联关系工具
 */
public class BotpLinkHelper {

    /**
     * 目标单与其上游源单的关联对：源单id#目标单id
     */
    public static Set<String> findSrcBillid2TargetBillidSet(Long[] targetBillIds, String targetEntity, String srcEntity) {
        Set<String> pairs = new HashSet<>(16);
        // Null or empty input returns an empty set without querying link data.
        if (targetBillIds == null || targetBillIds.length == 0) {
            return pairs;
        }
        // Maps each target bill id to the ids of its direct upstream bills of srcEntity.
        Map<Long, List<Long>> upBillIds = BOTPHelper.loadNearUpBillIds(targetEntity, srcEntity, targetBillIds);
        for (Map.Entry<Long, List<Long>> entry : upBillIds.entrySet()) {
            for (Long srcBillId : entry.getValue()) {
                // Source id comes first, then target id. For example, source 100 linked to target
                // 200 gives "100#200". Repeated pairs collapse in the set.
                pairs.add(srcBillId + "#" + entry.getKey());
            }
        }
        return pairs;
    }

    /**
     * 按BOTP追踪方向（trackdown 向下游、trackup 向上游）取单据行关联到的目标单据行id（目标在单据头时取单据id）
     *
     * @param billToEntryIds 单据id -> 行id（单据头为单据id）
     * @return 关联行id，追踪方向不是上下游时为空
     */
    public static Set<Long> findLinkRowIds(String trackRelation, String entity, String entryKey, Map<Long, Set<Long>> billToEntryIds,
            String targetEntity, boolean targetHead) {
        BillBotpLinkInfoManager manager = new BillBotpLinkInfoManager();
        // When entryKey equals the entity number the rows are the bill head, so the manager gets
        // an empty entry key.
        String curEntryKey = entity.equals(entryKey) ? "" : entryKey;
        Map<Long, List<BFRowId>> nodes;
        if ("trackdown".equals(trackRelation)) {
            nodes = manager.findLinkDownNodes(entity, curEntryKey, billToEntryIds, targetEntity);
        } else if ("trackup".equals(trackRelation)) {
            nodes = manager.findLinkUpNodes(entity, curEntryKey, billToEntryIds, targetEntity);
        } else {
            // Any direction other than trackdown or trackup returns null, not an empty set.
            return null;
        }
        Set<Long> ids = new HashSet<>(16);
        for (List<BFRowId> rows : nodes.values()) {
            for (BFRowId row : rows) {
                // With targetHead the bill id is collected instead of the entry id, so several
                // linked rows of one target bill collapse into one id.
                ids.add(targetHead ? row.getBillId() : row.getEntryId());
            }
        }
        return ids;
    }

    /**
     * 下推生成的单据的上游单据标识：取主字段分录（为空时取单据头）首条关联行的 源单表id#源单id，
     * 无关联行时为单据自身标识
     */
    public static String buildUpBillId(DynamicObject autoBill, String mainFieldEntry) {
        // An empty mainFieldEntry makes the bill head the only row searched.
        List<DynamicObject> rows = StringUtils.isEmpty(mainFieldEntry)
                ? Collections.singletonList(autoBill) : autoBill.getDynamicObjectCollection(mainFieldEntry);
        for (DynamicObject row : rows) {
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                // Only collection properties whose item type is LinkEntryType are link entries.
                // Other fields and ordinary entries are skipped.
                if (!(prop instanceof ICollectionProperty)
                        || !(((ICollectionProperty) prop).getItemType() instanceof LinkEntryType)) {
                    continue;
                }
                String linkKey = prop.getName();
                for (DynamicObject link : row.getDynamicObjectCollection(linkKey)) {
                    // Returns on the first link row found, so when there are several source rows
                    // only the first row's source table id and source bill id form the key.
                    return link.get(linkKey + "_stableid") + "#" + link.get(linkKey + "_sbillid");
                }
            }
        }
        // With no link rows at all, the key is the bill's own entity number#pk.
        return CommonUtils.getWfBillKey(autoBill.getDataEntityType().getName(), autoBill.getPkValue());
    }
}
