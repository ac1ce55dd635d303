/*
 * Retries failed write-offs recorded in the write-off error log during a data inspection run. Only
 * rows in mode F that have an error type are handled. Each comma-separated bill id is paired with
 * its operation and retried once per run, by the first log row that names it, through the
 * WriteOffService startWriteOff business service in its own transaction. Logs whose retry
 * succeeded, and logs whose bills were all covered by earlier successful rows, are collected and
 * updated to error type R in one statement. Failures are reported as OperateErrorInfo entries.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.inspection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 核销错误日志巡检
 */
public class WfErrorLogInspectPlugin extends AbstractDmfPlugin {
    private static final long serialVersionUID = -5308506681717058274L;
    public static final Log logger = LogFactory.getLog(WfErrorLogInspectPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the log columns that exeInspectUnitExtPlugin reads from each row.
        Collections.addAll(e.getFieldKeys(),
                "id",
                "srcbillentity",
                "srcbillid_tag",
                "operate",
                "wfseq",
                "errortype",
                "wfmode");
        InspectOptionInfo inspectOptionInfo = this.getInspectOptionInfo();
        if (inspectOptionInfo != null) {
            inspectOptionInfo.setBizDataType(1);
        }
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        logger.info("开始巡检");
        List<OperateErrorInfo> operateErrorInfos = super.exeInspectUnitExtPlugin(args);
        // id
        List<Object> successIds = new ArrayList<>(16);

        // 单据id,操作类型 → 重试它的日志id，避免重复执行
        Map<String, String> logs = new HashMap<>(16);
        while (args.hasNext()) {
            Row row = args.next();
            // 单据类型
            String srcBillEntity = row.getString("srcbillentity");
            // 单据ID
            String billId = row.getString("srcbillid_tag");
            // 操作类型
            String operate = row.getString("operate");
            // 核销序号
            String wfseq = row.getString("wfseq");
            // 错误类型
            String errortype = row.getString("errortype");
            // 核销模式
            String wfmode = row.getString("wfmode");
            // id
            String logId = row.getString("id");
            String[] ids = billId.split(",");

            // The key is the bill id plus the operation, and putIfAbsent leaves the first log as
            // its owner, so a bill already claimed by an earlier row is not retried again.
            // Example: row A with ids 1,2 and operate audit claims both; a later row B with id 2
            // gets an empty idList.
            if ("F".equals(wfmode) && !StringUtils.isEmpty(errortype)) {
                List<Object> idList = new ArrayList<>(16);
                for (String id : ids) {
                    String key = id + operate;
                    if (logs.putIfAbsent(key, logId) == null) {
                        idList.add(Long.valueOf(id));
                    }
                }
                // 单据已在本次巡检中重试成功的日志一并标记
                if (idList.isEmpty() && Arrays.stream(ids).allMatch(id -> successIds.contains(logs.get(id + operate)))) {
                    successIds.add(logId);
                }
                // 开始执行核销
                this.doStartWriteOff(operateErrorInfos, successIds, srcBillEntity, operate, wfseq, logId, idList);
            }
        }
        if (CollectionUtils.isEmpty(successIds)) {
            return operateErrorInfos;
        }
        // Only reached with at least one id, which collectionToStr needs.
        String sql = "update t_msmod_wfnlog set ferrortype = 'R' where fid in (" + WfErrorLogInspectPlugin.collectionToStr(successIds) + ")";

        DB.execute(new DBRoute("scm"), sql);
        return operateErrorInfos;
    }

    private void doStartWriteOff(List<OperateErrorInfo> operateErrorInfos, List<Object> successIds, String srcBillEntity, String operate, String wfseq, String logId, List<Object> idList) {
        if (CollectionUtils.isEmpty(idList)) {
            return;
        }
        // requiresNew isolates each retry, so rolling back one failed call leaves other retries
        // and the outer transaction unaffected.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService",
                        "startWriteOff", new Object[]{idList, srcBillEntity, operate});
                successIds.add(logId);
            } catch (Exception e) {
                logger.error("执行重试核销失败", e);
                txHandle.markRollback();
                // The log id is passed for both id arguments of getExpMsg, together with the
                // sequence number.
                operateErrorInfos.add(getExpMsg(this.getClass().getSimpleName(), e.getMessage(), logId, logId, wfseq));
            }
        }
    }

    private static String collectionToStr(Collection<Object> list) {
        StringBuilder str = new StringBuilder();
        for (Object object : list) {
            str.append('\'').append(object).append('\'').append(',');
        }
        String string = str.toString();
        // Quotes each id and joins them with commas; for example, 7 and 9 give '7','9'. Dropping
        // the last character assumes the list is not empty.
        return string.substring(0, string.length() - 1);
    }
}
