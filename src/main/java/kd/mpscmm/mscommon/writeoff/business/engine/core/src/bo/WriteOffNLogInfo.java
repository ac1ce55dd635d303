/*
 * Builds one service log record for a write-off run as a dynamic object and fills it in as the run
 * goes on. createLog makes the record with a new id, the request trace and user when a context
 * exists, a status, the sequence and the type. Callers then add source bill info, match-log rows,
 * task rows, error details and the operation. Source bill numbers and ids are collected in sets
 * and written to the record only by preSave, which cuts the short fields to length and keeps the
 * full text in the tag fields.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 流程n单据服务日志实体
 *
 */
public class WriteOffNLogInfo {

    /**
     * 业务对象
     */
    private final DynamicObject wfLogObj;

    /**
     * 单据实体
     */
    private String billEntity;

    /**
     * 源单单号
     */
    private Set<String> billNos = new HashSet<>(16);

    /**
     * 源单ID
     */
    private Set<Object> billIds = new HashSet<>(16);

    /**
     * 操作
     */
    private String op;

    /**
     * Private, so records are only created through createLog.
     */
    private WriteOffNLogInfo(DynamicObject wfLogObj) {
        this.wfLogObj = wfLogObj;
    }

    /**
     * 创建日志实体对象
     *
     * @param wfSeq
     * @param writeOffType
     * @return
     */
    public static WriteOffNLogInfo createLog(String wfSeq, DynamicObject writeOffType) {
        // The id comes from the log table's id generator when the record is created, so it is
        // known before any save.
        DynamicObject newLogObj = BusinessDataServiceHelper.newDynamicObject("msmod_wf_nlog");

        newLogObj.set("id", DB.genLongId("t_msmod_wfnlog"));
        RequestContext requestContext = RequestContext.get();
        // Without a request context, the trace id and creator stay unset.
        if (requestContext != null) {
            newLogObj.set("traceid", requestContext.getTraceId());
            newLogObj.set("creater", requestContext.getCurrUserId());
        }
        newLogObj.set("createdate", new Date());
        newLogObj.set("status", "S");
        newLogObj.set("wfseq", wfSeq);
        newLogObj.set("wftype", writeOffType);

        return new WriteOffNLogInfo(newLogObj);
    }

    /**
     * 设置流程日志相关单据信息
     *
     * @param billEntity
     * @param billNo
     * @param id
     */
    public void addSrcBillInfo(String billEntity, String billNo, Object id) {
        // Each call overwrites the entity, so only the last entity is recorded. Numbers and ids go
        // into sets, so duplicates collapse.
        this.billEntity = billEntity;
        this.billNos.add(billNo);
        this.billIds.add(id);
    }

    /**
     * 设置流程日志触发核销的单据，核销失败时据此重新核销
     *
     * @param billEntity
     * @param ids
     */
    public void addSrcBillIds(String billEntity, Collection<Object> ids) {
        // Records ids only; no bill numbers are added by this path.
        this.billEntity = billEntity;
        this.billIds.addAll(ids);
    }

    /**
     * 设置匹配日志明细
     *
     * @param matchedObjs
     * @param relationConfig
     * @param matchConditionInfos
     * @param matchQFilter
     * @param matchstatus
     */
    public void setMatchLogsInfo(WriteOffMatchGroup writeOffMatchGroup, List<WriteOffObject> matchedObjs, MatchRelationConfig relationConfig, List<WriteOffMatchConditionInfo> matchConditionInfos, QFilter matchQFilter, String matchstatus) {
        // Delegates using only the target bill type taken from the relation config.
        String targetBillType = relationConfig.getTargetBillType();

        this.setMatchLogsInfo(writeOffMatchGroup, matchedObjs, targetBillType, matchConditionInfos, matchstatus);
    }

    /**
     * 设置匹配日志明细
     *
     * @param matchedObjs
     * @param targetBillType
     * @param matchConditionInfos
     * @param matchstatus
     */
    public void setMatchLogsInfo(WriteOffMatchGroup writeOffMatchGroup, List<WriteOffObject> matchedObjs, String targetBillType, List<WriteOffMatchConditionInfo> matchConditionInfos, String matchstatus) {
        // The group must not be null, because its scheme config is read first.
        DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);

        // Each call appends one row to the match-log entries, with its own id from the entry
        // table's generator.
        DynamicObjectCollection entries = wfLogObj.getDynamicObjectCollection("entryentity1");

        DynamicObject newEntry = entries.addNew();
        long entryId = DB.genLongId("t_msmod_matchlogentry");
        newEntry.set("id", entryId);
        newEntry.set("scheme", wfSchemeObj.getString("name"));
        newEntry.set("targetbill", entityType.getDisplayName());
        newEntry.set("matchstatus", matchstatus);

        // Example: for a group of 5 objects with 2 matched, the text is the condition table
        // followed by the lines Group Size:5 and Match Size:2.
        StringBuilder markDownStrBuilder = new StringBuilder();
        String markDownStr = buildMarkDownStr(matchConditionInfos, entityType.getDisplayName().toString());
        markDownStrBuilder.append(markDownStr);

        if (writeOffMatchGroup != null && writeOffMatchGroup.getWriteOffObjects() != null) {
            markDownStrBuilder.append("\n");
            markDownStrBuilder.append(String.format("Group Size:%s", writeOffMatchGroup.getWriteOffObjects().size()));
        }
        if (matchedObjs != null) {
            markDownStrBuilder.append("\n");
            markDownStrBuilder.append(String.format("Match Size:%s", matchedObjs.size()));
        }

        // The plain condition field is left empty, and the whole markdown text goes into the tag
        // field.
        newEntry.set("matchcondition", "");
        newEntry.set("matchcondition_tag", markDownStrBuilder.toString());
    }

    public void setErrorMessage(Exception e) {
        // The exception message is cut to 200 characters before it is stored.
        this.getWfLogObj().set("executeinfo", CommonUtils.cutStr(e.getMessage(), 200));
    }

    public void setErrorType(String errorType) {
        this.getWfLogObj().set("errortype", errorType);
    }

    public String getErrorType() {
        return this.getWfLogObj().getString("errortype");
    }

    /**
     * 构建MarkDown语法描述日志
     *
     * @param matchConditionInfos
     * @param targetBillName
     * @return
     */
    private String buildMarkDownStr(List<WriteOffMatchConditionInfo> matchConditionInfos, String targetBillName) {
        // The labels are loaded as localized resources, so the table text follows the session
        // language.
        String targetBill = ResManager.loadKDString("目标单据：", "WriteOffNLogInfo_targetBill", "mpscmm-mscommon-writeoff");
        String prop = ResManager.loadKDString("属性", "WriteOffNLogInfo_prop", "mpscmm-mscommon-writeoff");
        String comparison = ResManager.loadKDString("比较符", "WriteOffNLogInfo_comparison", "mpscmm-mscommon-writeoff");
        String value = ResManager.loadKDString("比较值", "WriteOffNLogInfo_value", "mpscmm-mscommon-writeoff");
        String comparisonStr = ResManager.loadKDString("等于", "WriteOffNLogInfo_comparisonStr", "mpscmm-mscommon-writeoff");
        String uncomparisonStr = ResManager.loadKDString("不等于", "WriteOffNLogInfo_uncomparisonStr", "mpscmm-mscommon-writeoff");

        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("# **");
        sb.append(targetBill).append(targetBillName);
        sb.append("**").append("\n");
        // A header row and a separator row start a three-column markdown table of property,
        // comparison and value.
        sb.append(prop).append("|").append(comparison).append("|").append(value).append("\n");
        sb.append("----").append("|").append("----").append("|").append("----").append("\n");
        if (matchConditionInfos != null) {
            for (WriteOffMatchConditionInfo condition : matchConditionInfos) {
                sb.append(condition.getPropName()).append("|");
                String comparisonMark = condition.getComparison();
                // The = and != operators are shown as localized words, while any other operator is
                // written as it is. Each row ends with a trailing pipe, e.g. org|<not-equal
                // word>|100|.
                if ("!=".equals(comparisonMark)) {
                    sb.append(uncomparisonStr).append("|");
                } else if ("=".equals(comparisonMark)) {
                    sb.append(comparisonStr).append("|");
                } else {
                    sb.append(comparisonMark).append("|");
                }
                sb.append(condition.getValue()).append("|").append("\n");
            }
        }
        return sb.toString();
    }


    /**
     * 增加任务清单明细
     *
     * @param taskName
     * @param taskClass
     * @param branchcode
     * @param businessid
     * @return
     */
    public Long addTaskEntry(String taskName, String taskClass, String branchcode, String businessid, Object reqInfo) {
        // Each task becomes a new row in the task entries with its own generated id, which is
        // returned.
        DynamicObjectCollection entries = wfLogObj.getDynamicObjectCollection("entryentity");
        DynamicObject newEntry = entries.addNew(); //日志头家明细记录
        long entryId = DB.genLongId("t_msmod_wfnlogentry");
        newEntry.set("id", entryId);
        newEntry.set("taskClass", taskClass);
        newEntry.set("branchcode", branchcode);
        newEntry.set("businessid", businessid);
        newEntry.set("taskname", taskName);
        newEntry.set("taskstatus", "A");
        // Request info is stored twice: cut to 200 characters in reqinfo and in full in
        // reqinfo_tag. With null, both stay unset.
        if (reqInfo != null) {
            String reqInfoStr = String.valueOf(reqInfo);
            newEntry.set("reqinfo", CommonUtils.cutStr(reqInfoStr, 200));
            newEntry.set("reqinfo_tag", reqInfoStr);
        }

        return entryId;
    }

    /**
     * 获取单据日志实体对象
     *
     * @return
     */
    public DynamicObject getWfLogObj() {
        return this.wfLogObj;
    }

    /**
     * 保存前处理数据，避免超长
     *
     * @return
     */
    public DynamicObject preSave() {
        // The sets are placed in front of any tag text already present, so a second call on the
        // same sets repeats them, e.g. A,B becomes A,B,A,B.
        fillSrcBillNos();  //源单单号处理
        fillSrcBillIds(); //源单ID处理
        fillSrcBillEntity(); //源单实体处理
        return this.wfLogObj;
    }

    /**
     * 源单单号处理
     */
    private void fillSrcBillNos() {
        // Joins the numbers with commas. Set order is not defined, so the text order may differ
        // from the order they were added.
        StringBuilder strs = new StringBuilder();
        boolean isFrist = true;
        for (String billNo : this.billNos) {
            if (!isFrist) {
                strs.append(",");
            }
            strs.append(billNo);
            isFrist = false;
        }

        // Existing tag text is kept after the new numbers. Example: set {A,B} with tag X gives
        // A,B,X, in set order.
        String billInfo = getWfLogObj().getString("srcbillno_tag");
        if (StringUtils.isNotEmpty(billInfo)) {
            strs.append(",");
            strs.append(billInfo);
            billInfo = strs.toString();
        } else {
            billInfo = strs.toString();
        }

        // The short field keeps the first 50 characters, and the tag field keeps the full list.
        getWfLogObj().set("srcbillno", CommonUtils.cutStr(billInfo, 50));
        getWfLogObj().set("srcbillno_tag", billInfo);
    }

    /**
     * 源单ID处理
     */
    private void fillSrcBillIds() {
        StringBuilder strs = new StringBuilder();
        boolean isFrist = true;
        for (Object billId : this.billIds) {
            if (!isFrist) {
                strs.append(",");
            }
            strs.append(billId);
            isFrist = false;
        }

        String billInfo = getWfLogObj().getString("srcbillid_tag");
        if (StringUtils.isNotEmpty(billInfo)) {
            strs.append(",");
            strs.append(billInfo);
            billInfo = strs.toString();
        } else {
            billInfo = strs.toString();
        }

        // Ids are cut to 25 characters in the short field, and the full list stays in the tag
        // field.
        getWfLogObj().set("srcbillid", CommonUtils.cutStr(billInfo, 25));
        getWfLogObj().set("srcbillid_tag", billInfo);
    }

    /**
     * 源单实体处理
     */
    private void fillSrcBillEntity() {
        // A reference is set only for a non-empty entity name, built as a bos_billmainentity
        // object whose id is that name.
        if (StringUtils.isNotEmpty(this.billEntity)) {
            DynamicObject billEntityObj = BusinessDataServiceHelper.newDynamicObject("bos_billmainentity");
            billEntityObj.set("id", this.billEntity);
            getWfLogObj().set("srcbillentity", billEntityObj);
        }
    }

    public String getOp() {
        return op;
    }

    /**
     * The operation is kept both in this field and on the record's operate property.
     */
    public void setOp(String op) {
        this.op = op;
        this.wfLogObj.set("operate", op);
    }
}
