/*
 * Matches a financial payable write-off object to cost record sub-entity rows by tracing the bills
 * upstream of it. matchCondition packs the object's entity, bill type, ids, expense item, source
 * ids and written-off flag into one '#'-joined match value. getMatchFilter splits that value back
 * in the same field order and chooses a path by bill type: purchase write-off records, or BOTP
 * link-up nodes followed by fee-share records. Every case that finds nothing returns the filter "1
 * != 1", which matches no rows.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 实际发票命中规则处理插件
 * 成本分摊匹配的应付单一般是费用
 *
 */
public class ActualShareMatchPlugin implements IMatchPlugin {

    private static final Log logger = LogFactory.getLog(ActualShareMatchPlugin.class);
    /**
     * These bill type ids are compared with billtypeid in getMatchFilter to choose how upstream
     * bills are traced; any other bill type leaves the source sets empty and so matches nothing.
     */
    private static final Long BILLTYPE_ADJUST = 535203350950479872L;//调整单
    private static final Long BILLTYPE_STDPURAP = 688848270033699840L;//标准采购发票
    private static final Long BILLTYPE_PRODUCTOMAP = 1032360624543254528L;//产品委外应付

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // The plugin is offered only for write-off types in this set; getMachRuleIds does the same
        // for match rules.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_ACT_SHARE_PLUGIN_MATCH);
    }

    @Override
    public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
        // Every candidate is accepted here, so all narrowing comes from the query filter built by
        // getMatchFilter.
        return true;
    }

    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
        // Capacity 1 because the list ends up either empty (non-payable objects) or holding
        // exactly one result.
        List<MatchPluginResult> results = new ArrayList<>(1);
        // 核销对象
        final WriteOffObjectBase writeOffObject = writeOffObjectArgs.getWriteOffObjectBase();

        String entityKey = writeOffObject.getWFBillEntityName(); // 实体标识
        // Only financial payable bills are handled; any other entity returns the empty list, so no
        // match value is produced.
        if (!"ap_finapbill".equals(entityKey)) {
            logger.info("ActualShareMatchPlugin:核销对象不是财务应付");
            return results;
        }

        Object billId = writeOffObject.getWfBillPk(); // 单据Id(主表Id)
        Object entryId = writeOffObject.getPkValue(); // 分录Id(主表Id/分录Id)
        String entryKey = writeOffObject.getMainFieldEntityType().getName();

        Long billTypeId = (Long) writeOffObject.getValue("billtypeid");
        Long expenseItemId = (Long) writeOffObject.getValue("detailentry.expenseitem");
        String e_sourcebillid = (String) writeOffObject.getValue("detailentry.e_sourcebillid");
        String e_sourcebillentryid = (String) writeOffObject.getValue("detailentry.e_sourcebillentryid");
        Boolean iswrittenoff = (Boolean) writeOffObject.getValue("iswrittenoff");

        // 实体标识#单据类型#单据Id#分录标识#分录Id#费用项目#源单Id#源单分录Id#是否已核销
        MatchPluginResult response = new MatchPluginResult();
        // The append order here is the order getMatchFilter reads back by index 0 to 8, so the two
        // methods must change together; a null field is appended as the text "null".
        StringBuilder matchInfoBuild = new StringBuilder();
        matchInfoBuild.append(entityKey);
        matchInfoBuild.append('#');
        matchInfoBuild.append(billTypeId);
        matchInfoBuild.append('#');
        matchInfoBuild.append(billId);
        matchInfoBuild.append('#');
        matchInfoBuild.append(entryKey);
        matchInfoBuild.append('#');
        matchInfoBuild.append(entryId);
        matchInfoBuild.append('#');
        matchInfoBuild.append(expenseItemId);
        matchInfoBuild.append('#');
        matchInfoBuild.append(e_sourcebillid);
        matchInfoBuild.append('#');
        matchInfoBuild.append(e_sourcebillentryid);
        matchInfoBuild.append('#');
        matchInfoBuild.append(iswrittenoff);
        // For example, bill type 535203350950479872, bill 100, entry key E, entry 200, expense
        // item 0, source ids 300/400 and not written off give
        // "ap_finapbill#535203350950479872#100#E#200#0#300#400#false".
        response.setMatchValue(matchInfoBuild.toString());
        response.setMatchName("actualshare");
        response.setComparison("in");
        results.add(response);
        return results;
    }

    @Override
    public QFilter getMatchFilter(Object value, String targetEntity, String targetEntry) {
        logger.info("ActualShareMatchPlugin:开始构造过滤条件");
        // Only cost record sub-entity targets are supported; any other target gets a filter that
        // matches no rows.
        if (!"cal_costrecord_subentity".equals(targetEntity)) {
            logger.info("ActualShareMatchPlugin:目标单不是成本记录:" + targetEntity);
            return QFilter.of("1 != 1");
        }

        if (value == null) {
            logger.info("ActualShareMatchPlugin:无匹配结果");
            return QFilter.of("1 != 1");
        }

        // Index positions mirror the append order in matchCondition; the bill type decides which
        // of the later fields are actually used.
        String[] values = value.toString().split("#");
        String entityKey = values[0]; // 实体标识
        Long billTypeId = Long.valueOf(values[1]);
        Long billId = Long.valueOf(values[2]);
        String entryKey = values[3];
        Long entryId = Long.valueOf(values[4]);
        Long expenseItemId = Long.valueOf(values[5]);
        String e_sourcebillid = values[6];
        String e_sourcebillentryid = values[7];
        Boolean iswrittenoff = Boolean.valueOf(values[8]);

        // These sets are filled only by handleLinkUpNodes and stay empty for bill types other than
        // the three constants.
        Set<Long> srcBillIds = new HashSet<>(8);
        Set<Long> srcBillEntryIds = new HashSet<>(8);
        // An adjustment bill with expense item 0 that is not yet written off is matched through
        // purchase write-off records by its source bill and entry. Any other adjustment bill
        // traces its link-up nodes to ap_finapbill rows other than itself.
        if (Long.compare(billTypeId, BILLTYPE_ADJUST) == 0) {
            // 调整单的处理逻辑
            if (expenseItemId == 0L && !iswrittenoff) {
                return getPurWriteOffFilter(e_sourcebillid, e_sourcebillentryid);
            }
            handleLinkUpNodes(entityKey, entryKey, billId, entryId, "ap_finapbill", srcBillIds, srcBillEntryIds);
        } else if (Long.compare(billTypeId, BILLTYPE_STDPURAP) == 0
                || Long.compare(billTypeId, BILLTYPE_PRODUCTOMAP) == 0
        ) {
            // Standard purchase invoices and product OM payables trace their link-up nodes up to
            // ap_busbill rows.
            handleLinkUpNodes(entityKey, entryKey, billId, entryId,
                    "ap_busbill",
                    srcBillIds, srcBillEntryIds);
        }

        // An empty set here means either an unhandled bill type or no upstream node in the target
        // table.
        if (srcBillIds.isEmpty()) {
            logger.info("ActualShareMatchPlugin:未找到上游应付单");
            return QFilter.of("1 != 1");
        }

        return getFeeShareCostRecordFilter(targetEntry, srcBillIds, srcBillEntryIds);
    }

    /**
     * Runs two queries on cal_purwfrecord. The first finds record ids whose entry matches the
     * source bill and entry and whose verifyrelation is one of four values. The second reads those
     * records' billid and billentryid, which then filter cost records by bizbillid and
     * entry.bizbillentryid.
     */
    private QFilter getPurWriteOffFilter(String e_sourcebillid, String e_sourcebillentryid) {
        if (!StringUtils.isEmpty(e_sourcebillid) && !StringUtils.isEmpty(e_sourcebillentryid)) {
            Long srcbillid = Long.valueOf(e_sourcebillid);
            Long srcbillentryid = Long.valueOf(e_sourcebillentryid);
            QFilter recordQ = new QFilter("entry.e_billid", "=", srcbillid);
            recordQ.and("entry.e_billentryid", "=", srcbillentryid);
            recordQ.and("verifyrelation", "in", new String[]{"appurin", "appurreturn", "apomin", "apominreturn"});
            Set<Long> ids = new HashSet<>(4);
            DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwfrecord", "id", recordQ.toArray(), null);
            // The finally block always closes the dataset; if iteration failed, a close error is
            // attached to that failure as suppressed instead of replacing it.
            Throwable primaryError = null;

            try {
                for (Row row : ds) {
                    ids.add(row.getLong("id"));
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            Set<Long> bizbillids = new HashSet<>(4);
            Set<Long> bizbillentryids = new HashSet<>(4);
            DataSet bizBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwfrecord", "billid,billentryid", (new QFilter("id", "in", ids)).toArray(), null);
            Throwable queryError = null;

            try {
                for (Row row : bizBillDs) {
                    bizbillids.add(row.getLong("billid"));
                    bizbillentryids.add(row.getLong("billentryid"));
                }
            } catch (Throwable error) {
                queryError = error;
                throw error;
            } finally {
                if (bizBillDs != null) {
                    if (queryError != null) {
                        try {
                            bizBillDs.close();
                        } catch (Throwable closeError) {
                            queryError.addSuppressed(closeError);
                        }
                    } else {
                        bizBillDs.close();
                    }
                }

            }

            // Bill ids and entry ids are filtered as two separate "in" sets, so a row only needs
            // its bill in one set and its entry in the other, not the pair that was read together.
            QFilter targetFilter = new QFilter("bizbillid", "in", bizbillids);
            targetFilter.and("entry.bizbillentryid", "in", bizbillentryids);
            return targetFilter;
        } else {
            // Either source id blank means this adjustment bill has no source row to look up, so
            // nothing matches.
            logger.info("ActualShareMatchPlugin:采购发票的借贷项调整单未记录源单信息");
            return QFilter.of("1 != 1");
        }
    }

    /**
     * 根据费用分摊勾稽记录构造成本记录过滤条件
     *
     * @param targetEntry       目标单据分录标识
     * @param srcBillIds        上游应付单Ids
     * @param srcBillEntryIds   行Ids
     */
    private QFilter getFeeShareCostRecordFilter(String targetEntry, Set<Long> srcBillIds, Set<Long> srcBillEntryIds) {
        // Fee-share record entries are selected by the upstream payable bill and row ids collected
        // by handleLinkUpNodes.
        QFilter recordQ = new QFilter("entry.billid", "in", srcBillIds);
        recordQ.and("entry.billentryid", "in", srcBillEntryIds);
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_feeshare_newrecord", "entry.billid,entry.billentryid,entry.calentryid", recordQ.toArray());

        Set<Long> costRecordIds = new HashSet<>(16);
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long calentryid = entry.getLong("calentryid");
                // Entries whose calentryid is 0 are skipped; only entries with a nonzero
                // calentryid add their billid and billentryid to the cost record filter.
                if (Long.compare(calentryid, 0L) != 0) {
                    costRecordIds.add(entry.getLong("billid"));
                    costRecordEntryIds.add(entry.getLong("billentryid"));
                }
            }
        }
        // No qualifying entry means no cost record can be matched.
        if (costRecordIds.isEmpty()) {
            logger.info("EstShareMatchPlugin:从费用分摊勾稽记录中没有获取到核算成本记录");
            return QFilter.of("1 != 1");
        }

        // targetEntry is the entry field name passed in by the caller, used for the row-level id
        // filter.
        QFilter targetFilter = new QFilter("id", "in", costRecordIds);
        targetFilter.and(targetEntry, "in", costRecordEntryIds);
        return targetFilter;
    }

    /**
     * 处理上游单据
     *
     * @param curEntity         当前对象标识
     * @param curEntryKey       当前单据分录标识
     * @param curId             当前单据Id
     * @param curEntryId        当前单据分录Id
     * @param targetEntity      上游单据标识
     * @param ids               上游前N次是调整单，最后是应付单的Ids
     * @param entryIds          上游前N次是调整单，最后是应付单的行Ids
     */
    private void handleLinkUpNodes(String curEntity, String curEntryKey, Long curId, Long curEntryId, String targetEntity, Set<Long> ids, Set<Long> entryIds) {
        // Loads link-up nodes for the single current row and resolves the main table id of
        // targetEntity. Each returned node is walked by findSourceNodes, and the bill and row ids
        // found are added to the caller's sets, where duplicates collapse.
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntryKey, new Long[]{curId}, new Long[]{curEntryId}, null);
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);
        Long upTableId = tableDefine.getTableId();
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            List<BFRowLinkUpNode> sourceNodes = findSourceNodes(linkUpNode, upTableId, curId);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                ids.add(sourceNode.getRowId().getBillId());
                entryIds.add(sourceNode.getRowId().getEntryId());
            }
        }
    }

    /**
     * 获取上游节点<br>
     * 获取上游某个单据上游数据的条件必须是【在上游表】且【billid不等于本节点的id】<br>
     * 因为有调整单的情况，所以需要递归查询上游才能确保获取最上游的单据(应付)。
     * 上游是调整单就继续寻找其直接上游，直到找到上游表中的单据。
     *
     * @param node          下游节点
     * @param sMainTableId  需要过滤的上游表的tableid
     * @param id            当前单据的id
     * @return 上游节点信息集合
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        // The walk stops at the first node that sits in the target table and belongs to a bill
        // other than the current one; nodes above that point are not visited. The current bill is
        // excluded because, for adjustment bills, it lies in the same ap_finapbill table. A branch
        // that never reaches the table contributes nothing.
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }
        return nodes;
    }

}
