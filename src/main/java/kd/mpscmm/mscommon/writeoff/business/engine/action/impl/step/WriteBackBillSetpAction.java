/*
 * Runs the write-back stage for one write-off type, and only when the type context reports a
 * write-off. When no records were produced, a manual run is rejected with an exception and an
 * automatic run marks its log and stops. Otherwise it saves a snapshot, runs the over-amount
 * check, and only on a pass drives a KdtxWriteOffService through storing records, writing back
 * bill amounts, running plugins and generating target bills. The snapshot must exist before the
 * check, and it is deleted again when the check fails.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxWriteOffService;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfRollbackListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfSnapListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

public class WriteBackBillSetpAction extends AbstractWriteOffStepAction {

    public WriteBackBillSetpAction() {
    }

    @Override
    protected boolean isSkipAction() {
        // The step runs only when the type context's isWriteOff is true; for any other type
        // context it is skipped entirely.
        return !getExecuteContext().isWriteOff();
    }

    @Override
    protected void doAction() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();

        // With no records, manual mode always ends in an exception from manualHandleNoneRecord,
        // while automatic mode sets error type "B" on this type's log and returns without
        // throwing.
        if(recordManager.isEmpty()){
            if(writeOffTypeContext.isManualWriteOff()){
                manualHandleNoneRecord();
            }else{
                WriteOffNLogInfo logInfo = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
                logInfo.setErrorType("B");
            }
            return; // 核销记录为空时不调用服务
        }

        WFSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();

        // The snapshot commit listener is attached only inside an active transaction; outside one,
        // nothing reacts to a commit.
        if (TX.inTX()) {
            TX.addCommitListener(new WfSnapListener(snapshotContext));
        }

        //先保存快照
        snapshotContext.saveWfSnapShoot();

        List<WriteOffOverCheckResult> checkResults = Collections.emptyList();
        // Try-with-resources closes the Algo context opened for checkPass, even when the check
        // throws.
        try (AlgoContext context = Algo.newContext()) {
            checkResults = snapshotContext.checkPass();
        }

        //校验通过才调用底层接口
        if (checkResults.isEmpty()) {
            // An empty result list is the only passing case; any entry at all counts as an
            // over-amount failure.
            this.callKDTXService();
        } else {
            // 校验失败情况的处理逻辑
            WriteOffNLogInfo logInfo = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
            // Error type "C" marks a failed check. The saved snapshots are removed before
            // throwing, and every check result is embedded in the message through its toString.
            logInfo.setErrorType("C");
            snapshotContext.deleteSnapShoots();
            throw new KDBizException(ResManager.loadKDString("核销反写超额校验失败。{0}",
                    "WfSnapShootHolder_3",
                    "mpscmm-mscommon-writeoff",new Object[]{checkResults.toString()}));
        }

    }

    /**
     * The order is fixed: update snapshot status, link records, collect business keys, store
     * records, write back amounts, run plugins, then generate target bills. The same
     * billSaveSuccess map instance is handed both to the service and to the rollback listener.
     */
    private void callKDTXService() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        List<DynamicObject> writeoffRecords = recordManager.getRecordObjs();
        boolean isManualWriteOff = writeOffTypeContext.isManualWriteOff();

        WFSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        WriteOffTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
        //更新快照状态
        snapshotContext.updateSnapShootStatus();
        //建立核销记录关联关系（第一次）
        recordManager.updateRecordsRelation(typeConfig, wfExecuteContext.getSeqMap());
        //记录校验数据
        Set<String> businessInfos = new HashSet<>(16);
        // Business keys from every record are gathered into a set, so a key shared by several
        // records is kept once.
        for (DynamicObject wfRecord : writeoffRecords) {
            businessInfos.addAll(CommonUtils.buildBusinessKeys(wfRecord, typeConfig));
        }
        Map<String, List<Object>> billSaveSuccess = new HashMap<>(16);
        KdtxWriteOffService service = new KdtxWriteOffService(businessInfos, typeConfig, isManualWriteOff, billSaveSuccess, wfExecuteContext);
        service.setWriteOffLog(writeOffTypeContext.getWriteOffLog());
        if (TX.inTX()) {
            TX.addCommitListener(new WfRollbackListener(billSaveSuccess));
        }
        //核销记录入库
        service.kdtxWriteOffRecord(typeConfig, writeoffRecords);
        //反写金额
        Map<String, Map<String, List<Object[]>>> writeBackSQLs = new HashMap<>(16);
        // Write-back SQL from the record manager and from plugin extensions is merged into one map
        // before the single kdtxBackWriteBill call.
        MapUtils.add(writeBackSQLs, recordManager.getGenerateWriteBackSql());
        MapUtils.add(writeBackSQLs, WfPluginExtFactory.buildBackSql(recordManager.getRecordObjs(), typeConfig));

        Map<Long, List<DynamicObject>> writeoffRecordMap = new HashMap<>(4);
        // The records are wrapped in a one-entry map keyed by this type's config id.
        writeoffRecordMap.put(typeConfig.getId(), writeoffRecords);
        service.kdtxBackWriteBill(writeBackSQLs,
                snapshotContext.getSnapShootIdMap(),
                writeoffRecordMap);
        //执行插件(将核销插件参数替换核销记录）
        List<Map<String, Object>> recordKdtxParams = recordManager.getRecordKdtxParams(isManualWriteOff);
        service.kdtxWfPlugin(writeoffRecords, recordKdtxParams);
        //自动生成目标单据
        Map<String, List<DynamicObject>> mergedAutoBill = writeOffTypeContext.getAutoBillContext().mergeAutoBill();
        service.autoGenerateBillService(mergedAutoBill);

    }

    /**
     * Every path throws. A failed match names the chosen scheme, the only-equals setting gets the
     * equal-quantity message, and anything else gets the generic no-records message.
     */
    private void manualHandleNoneRecord() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        AbstractManualReqParam reqParam = (AbstractManualReqParam) wfExecuteContext.getReqParam();
        boolean isMatch = writeOffTypeContext.isMatch();
        if (!isMatch) {
            // The scheme is looked up by the request's scheme id and this type's id only so its
            // name can fill the message.
            SchemeConfig schemeConfigById = wfExecuteContext.getConfigManager().getSchemeConfigById(reqParam.getSchemeContextConfig().getSchemeId(), writeOffTypeContext.getTypeConfig().getId());
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("当前核销方案【%s】下无匹配的数据，请重新选择核销方案或重新选择数据核销。",
                                    "ManualWfGroupExecutor_0",
                                    "mpscmm-mscommon-writeoff", new Object[0]),
                            schemeConfigById.getName()
                    )
            );
        }

        boolean onlyEquals = reqParam.getSchemeContextConfig().isOnlyEquals();
        if (onlyEquals) {
            throw new KDBizException(
                    ResManager.loadKDString("数量/金额相等为是，主方单据分录的本次核销基本数量和辅方单据分录的本次核销基本数量必须相等才能核销，请重新选择数据核销。",
                            "WriteOffBillDispatcher_1",
                            "mpscmm-mscommon-writeoff", new Object[0]));
        }

        throw new KDBizException(ResManager.loadKDString("无核销记录产生。",
                "WfSnapShootHolder_4",
                "mpscmm-mscommon-writeoff", new Object[0]));
    }


}
