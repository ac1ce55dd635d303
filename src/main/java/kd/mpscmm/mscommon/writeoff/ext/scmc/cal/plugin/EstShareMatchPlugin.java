/*
 * Matches estimated payable rows to cost-record rows for the estimated fee-share write-off type.
 * matchCondition encodes the payable row as billId#entryId. getMatchFilter receives that value,
 * loads the fee-share link records for the row, gathers the linked ids and returns a filter on the
 * target entity. Because the filter already narrows to the linked rows, matchCompare accepts every
 * candidate.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 暂估费用分摊匹配插件：暂估应付单行按费用分摊勾稽记录（cal_feeshare_newrecord）找到分摊到的核算成本记录行
 */
public class EstShareMatchPlugin implements IMatchPlugin {

    private static final Log logger = LogFactory.getLog(EstShareMatchPlugin.class);

    /**
     * Only write-off objects from this entity produce a match value.
     */
    private static final String ENTITY_BUSBILL = "ap_busbill";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_EST_SHARE_PLUGIN_MATCH);
    }

    /**
     * 过滤条件已精确到成本记录行，不再比较
     */
    @Override
    public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
        return true;
    }

    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
        // For objects of any other entity this list is returned empty.
        List<MatchPluginResult> results = new ArrayList<>(1);
        WriteOffObjectBase writeOffObject = writeOffObjectArgs.getWriteOffObjectBase();
        if (!ENTITY_BUSBILL.equals(writeOffObject.getWFBillEntityName())) {
            logger.info("EstShareMatchPlugin:核销对象不是暂估应付");
            return results;
        }
        // 单据Id#分录Id
        MatchPluginResult response = new MatchPluginResult();
        // Example: bill 1001 with entry 2002 gives "1001#2002", which getMatchFilter splits back
        // into the two ids.
        response.setMatchValue(writeOffObject.getWfBillPk() + "#" + writeOffObject.getPkValue());
        response.setMatchName("estshare");
        response.setComparison("in");
        results.add(response);
        return results;
    }

    @Override
    public QFilter getMatchFilter(Object value, String targetEntity, String targetEntry) {
        // Any other target entity, or a null value, yields a filter that can never be true, so no
        // cost record matches.
        if (!"cal_costrecord_subentity".equals(targetEntity) || value == null) {
            logger.info("EstShareMatchPlugin:目标单不是成本记录或无匹配值:" + targetEntity);
            return QFilter.of("1 != 1");
        }
        // The value must be the billId#entryId string built in matchCondition; a value without two
        // numeric parts makes the index access or Long.valueOf throw.
        String[] values = value.toString().split("#");
        QFilter recordQ = new QFilter("entry.billid", "=", Long.valueOf(values[0]));
        recordQ.and("entry.billentryid", "=", Long.valueOf(values[1]));
        // Loads only the link records that have an entry row with this bill id and entry id,
        // reading just the three entry fields used below.
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_feeshare_newrecord",
                "entry.billid,entry.billentryid,entry.calentryid", recordQ.toArray());
        Set<Long> costRecordIds = new HashSet<>(16);
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // 勾稽记录中关联了核算成本记录的行
                if (entry.getLong("calentryid") != 0L) {
                    // The ids go into sets, so rows repeated across link records collapse to one
                    // id each.
                    costRecordIds.add(entry.getLong("billid"));
                    costRecordEntryIds.add(entry.getLong("billentryid"));
                }
            }
        }
        // When no linked row is found, the same never-true filter is returned rather than an
        // unrestricted one.
        if (costRecordIds.isEmpty()) {
            logger.info("EstShareMatchPlugin:从费用分摊勾稽记录中没有获取到核算成本记录");
            return QFilter.of("1 != 1");
        }
        // Header ids and entry ids are applied as two separate IN lists, with targetEntry naming
        // the entry-id field on the target.
        QFilter targetFilter = new QFilter("id", "in", costRecordIds);
        targetFilter.and(targetEntry, "in", costRecordEntryIds);
        return targetFilter;
    }
}
