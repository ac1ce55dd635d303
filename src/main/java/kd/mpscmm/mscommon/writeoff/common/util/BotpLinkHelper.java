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
        if (targetBillIds == null || targetBillIds.length == 0) {
            return pairs;
        }
        Map<Long, List<Long>> upBillIds = BOTPHelper.loadNearUpBillIds(targetEntity, srcEntity, targetBillIds);
        for (Map.Entry<Long, List<Long>> entry : upBillIds.entrySet()) {
            for (Long srcBillId : entry.getValue()) {
                pairs.add(srcBillId + "#" + entry.getKey());
            }
        }
        return pairs;
    }

    /**
     * 下推生成的单据的上游单据标识：取主字段分录（为空时取单据头）首条关联行的 源单表id#源单id，
     * 无关联行时为单据自身标识
     */
    public static String buildUpBillId(DynamicObject autoBill, String mainFieldEntry) {
        List<DynamicObject> rows = StringUtils.isEmpty(mainFieldEntry)
                ? Collections.singletonList(autoBill) : autoBill.getDynamicObjectCollection(mainFieldEntry);
        for (DynamicObject row : rows) {
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                if (!(prop instanceof ICollectionProperty)
                        || !(((ICollectionProperty) prop).getItemType() instanceof LinkEntryType)) {
                    continue;
                }
                String linkKey = prop.getName();
                for (DynamicObject link : row.getDynamicObjectCollection(linkKey)) {
                    return link.get(linkKey + "_stableid") + "#" + link.get(linkKey + "_sbillid");
                }
            }
        }
        return CommonUtils.getWfBillKey(autoBill.getDataEntityType().getName(), autoBill.getPkValue());
    }
}
