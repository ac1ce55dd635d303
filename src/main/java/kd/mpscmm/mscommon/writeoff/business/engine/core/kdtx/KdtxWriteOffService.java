package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WfOpServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.OperationUtil;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.TaskLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * writeoff engine kdtx
 * 基本功能：生成核销记录
 * 基本功能：回写核销单据
 */
public class KdtxWriteOffService {

    private static final Log logger = LogFactory.getLog(KdtxWriteOffService.class);

    /**
     * Supplies the request parameter used to derive the write-off mode, and the flag that decides
     * whether request JSON is stored with a task entry.
     */
    private WriteOffExecuteContext executeContext;

    /**
     * Every dispatch and task entry reads element 0, so the set given to the constructor must not
     * be empty.
     */
    private List<String> businessInfos;

    private WriteOffTypeConfig wfType;

    private boolean isAsyn;

    /**
     * The constructor replaces this initial map with the caller's map, so ids added in saveBill
     * are visible to the caller.
     */
    private Map<String, List<Object>> billSaveSuccess = new HashMap<>(16);

    /**
     * Stays null until setWriteOffLog is called; while null, no task entries are written.
     */
    private WriteOffNLogInfo writeOffLog;

    public KdtxWriteOffService(Set<String> businessInfos, WriteOffTypeConfig wfType,
                               boolean isManualWriteOff, Map<String, List<Object>> billSaveSuccess,
                               WriteOffExecuteContext executeContext) {
        this.businessInfos = new ArrayList<>(businessInfos);
        this.wfType = wfType;
        // Manual write-off dispatches synchronously; every other kind is passed to ECServiceHelper
        // as asynchronous.
        this.isAsyn = !isManualWriteOff;
        this.billSaveSuccess = billSaveSuccess;
        this.executeContext = executeContext;
    }

    /**
     * 保存核销记录并调用最终一致性服务处理，非手工核销时异步执行
     *
     * @param wfType     核销方案
     * @param recordList 核销记录列表
     */

    public void kdtxWriteOffRecord(WriteOffTypeConfig wfType, List<DynamicObject> recordList) {
        WfParam commonParam = new WfParam();
        // An empty list returns before anything is saved or dispatched.
        if (CollectionUtils.isEmpty(recordList)) {
            return;
        }
        DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
        // The records are persisted before dispatch, so the ids read afterwards are the saved
        // primary keys of every record.
        List<Object> successIds = KdtxWriteOffService.saveRecord(records);
        // The entity name and DB route come from the first record only, so the whole list is
        // treated as one entity type.
        commonParam.setBillNumber(records[0].getDataEntityType().getName());
        String dbRouteKey = records[0].getDataEntityType().getDBRouteKey();
        commonParam.setDbRout(dbRouteKey);
        commonParam.setWfTypeId(wfType.getId());
        commonParam.setIds(successIds);
        // The task is logged before the log id, mode and extension params are set, so the logged
        // JSON holds only bill number, route, type id and ids.
        long taskLogId = logWriteOffTask(TaskLang.generateRecord(), "WriteOffRecordService",
                "msmod_writeoff_generate_record", commonParam);
        commonParam.setLogId(taskLogId);
        commonParam.setIsWfMode(getIsMode());
        commonParam.setWfExtParams(wfType.getWfExtParams());
        try {
            ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_generate_record", "mpscmm",
                    "mscommon", dbRouteKey, "WriteOffRecordService", businessInfos, commonParam,
                    businessInfos.get(0), isAsyn);
        } catch (Exception e) {
            logger.error("调用最终一致失败", e);
            throw new KDBizException(EngineLang.kdtxCallFail(e) + e.getMessage());
        }
    }

    private static List<Object> saveRecord(DynamicObject[] records) {
        // TX.required joins the caller's transaction or opens one; primary keys are read only
        // after the handle is closed.
        try (TXHandle tx = TX.required()) {
            SaveServiceHelper.save(records);
        }
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject record : records) {
            ids.add(record.getPkValue());
        }
        return ids;
    }

    /**
     * 获取核销模式：1：流程核销；2：手工核销；3：手工自动核销；其他为空
     */
    private String getIsMode() {
        // ManualAutoWfReqParam is tested before ManualWriteOffReqParam, so a request that is an
        // instance of both yields "3".
        IWriteOffReqParam reqParam = executeContext.getReqParam();
        if (reqParam instanceof FlowWriteOffReqParam) {
            return "1";
        } else if (reqParam instanceof ManualAutoWfReqParam) {
            return "3";
        } else if (reqParam instanceof ManualWriteOffReqParam) {
            return "2";
        }
        // A null request or any other parameter type fails every instanceof test and yields an
        // empty string.
        return "";

    }

    /**
     * 回写核销单据
     *
     * @param map 核销信息map
     */

    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> map, Map<String, Set<Long>> snapIdMap,
                                  Map<Long, List<DynamicObject>> writeoffRecordMap) {
        // Each key of the map is a DB route, and each route gets its own write-back dispatch with
        // its own task entry.
        if (MapUtils.isEmpty(map)) {
            return;
        }
        // The type-id/entity keyed record ids are built once and the same map is attached to every
        // route's param.
        Map<String, List<Object>> recordSerMap = resolveRecordMap(writeoffRecordMap);

        for (Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : map.entrySet()) {
            WfParam commonParam = new WfParam();
            String dbRoute = sqlBuilderEntry.getKey();
            commonParam.setDbRout(dbRoute);
            Map<String, List<Object[]>> value = sqlBuilderEntry.getValue();
            commonParam.setParam(value);
            // remove takes the snapshot ids out of the caller's map, so each route's entry is
            // consumed; a route with no entry passes null.
            Set<Long> snapIds = snapIdMap.remove(dbRoute);
            commonParam.setSnapShootIds(snapIds);
            commonParam.setRecordMap(recordSerMap);
            commonParam.setWfTypeId(wfType.getId());
            // Logged before the log id and extension params are set, so those two fields are
            // absent from the logged JSON.
            long taskLogId = logWriteOffTask(TaskLang.writeBack(dbRoute), "BackWriteService",
                    "msmod_writeoff_writeback", commonParam);
            commonParam.setLogId(taskLogId);
            commonParam.setWfExtParams(wfType.getWfExtParams());
            try {
                ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_writeback", "mpscmm",
                        "mscommon", dbRoute, "BackWriteService", businessInfos, commonParam,
                        businessInfos.get(0), isAsyn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    /**
     * 执行kdtx后处理插件
     *
     * @param records
     */

    public void kdtxWfPlugin(List<DynamicObject> records, List<Map<String, Object>> recordKdtxParams) {
        // With no records there are no ids to pass, so no plugin is dispatched.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        // One dispatch, with its own task entry, is made per plugin returned for this write-off
        // type and its extension params.
        List<IKdtxWfPlugin> iKdtxWfPlugins = WfPluginExtFactory.kdtxWfPlugin(wfType.getId(), wfType.getWfExtParams());
        for (IKdtxWfPlugin plugin : iKdtxWfPlugins) {
            WfParam commonParam = new WfParam();
            // Each plugin builds its own extra parameters from the shared record parameters before
            // its param is sent.
            Map<String, Object> kdtxWfPluginParam = plugin.getKdtxWfPluginParam(recordKdtxParams);
            List<Object> ids = records.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
            commonParam.setBillNumber(records.get(0).getDataEntityType().getName());
            // The plugin's class name is sent as the value so the remote service can tell which
            // plugin the call is for.
            commonParam.setValue(plugin.getClass().getName());
            commonParam.setWfTypeId(wfType.getId());
            commonParam.setIds(ids);
            long taskLogId = logWriteOffTask(TaskLang.executePlugin(plugin.getClass()),
                    "WriteOffPluginService", "msmod_writeoff_plugin", commonParam);
            commonParam.setLogId(taskLogId);
            commonParam.setKdtxWfPluginParam(kdtxWfPluginParam);
            commonParam.setWfExtParams(wfType.getWfExtParams());
            try {
                // This overload takes no DB route, and the business key comes before the param
                // instead of after it.
                ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_plugin", "mpscmm",
                        "mscommon", "WriteOffPluginService", businessInfos, businessInfos.get(0),
                        commonParam, isAsyn);
            } catch (Exception e) {
                logger.error("调用最终一致性失败。", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }

    }

    /**
     * 按核销方案分组处理核销记录
     *
     * @param recordMap
     * @return
     */
    private Map<String, List<Object>> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        // Keys join type id and entity name, e.g. type 100 with records of entity X gives "100#X"
        // mapped to their primary keys.
        Map<String, List<Object>> recordSerMap = new HashMap<>(16);
        for (Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            // Empty lists are skipped, because the entity name is read from the first record.
            if (recordList.isEmpty()) {
                continue;
            }
            DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
            List<Object> idList = recordList.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
            String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
            recordSerMap.put(key, idList);
        }
        return recordSerMap;
    }

    public void autoGenerateBillService(Map<String, List<DynamicObject>> autoBillMap) {
        // Each map key is a bill entity number; its metadata supplies the DB route and the alias
        // used in the task name.
        if (MapUtils.isEmpty(autoBillMap)) {
            return;
        }
        for (Entry<String, List<DynamicObject>> autoBillEntry : autoBillMap.entrySet()) {
            WfParam commonParam = new WfParam();
            List<DynamicObject> autoBillEntryValue = autoBillEntry.getValue();
            String billType = autoBillEntry.getKey();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
            DynamicObject[] autoList = autoBillEntryValue.toArray(new DynamicObject[autoBillEntryValue.size()]);
            // saveBill throws if the save is not fully successful, so nothing is dispatched for
            // this bill type in that case.
            List<Object> successIds = saveBill(autoList, Boolean.TRUE);
            commonParam.setBillNumber(billType);
            commonParam.setWfTypeId(wfType.getId());
            String dbRouteKey = dataEntityType.getDBRouteKey();
            commonParam.setDbRout(dbRouteKey);
            commonParam.setIds(successIds);
            long taskLogId = logWriteOffTask(
                    TaskLang.autoGenerateBill(dataEntityType.getAlias()), "AutoGenerateBillService",
                    "msmod_writeoff_autobill_generate", commonParam);
            commonParam.setLogId(taskLogId);
            commonParam.setWfExtParams(wfType.getWfExtParams());
            try {
                ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_autobill_generate",
                        "mpscmm", "mscommon", dbRouteKey, "AutoGenerateBillService", businessInfos,
                        commonParam, businessInfos.get(0), isAsyn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    private List<Object> saveBill(DynamicObject[] autoList, Boolean isAutoBill) {
        // TX.notSupported runs the save outside any current transaction, so the saved bills do not
        // depend on the caller's transaction committing.
        try (TXHandle tx = TX.notSupported()) {
            // Bill numbers are captured before the save operation so updateBillNo can write these
            // same values back after it.
            Map<Object, String> map = getBillNos(autoList, isAutoBill);
            OperationResult result = WfOpServiceHelper.saveBillOp(autoList);
            if (result == null) {
                // A null result means nothing is recorded in billSaveSuccess and no bill number
                // update happens.
                return Collections.emptyList();
            }
            String billType = autoList[0].getDataEntityType().getName();
            List<Object> successPkIds = result.getSuccessPkIds();
            if (CollectionUtils.isNotEmpty(successPkIds)) {
                // Successful ids are added to the shared map even when the overall result then
                // fails, so the caller still sees bills that were saved.
                billSaveSuccess.putIfAbsent(billType, new ArrayList<>(8));
                billSaveSuccess.get(billType).addAll(successPkIds);
            }
            if (!result.isSuccess()) {
                StringBuilder erroInfo = OperationUtil.getErroInfo(result);
                logger.error("auto bill fail ,errormessage :" + erroInfo);
                throw new KDBizException(ResManager.loadKDString("核销保存自动生成单据失败。",
                        "WfSnapShootHolder_7", "mpscmm-mscommon-writeoff"));
            }
            // Bill numbers are written back only after the whole save succeeded.
            updateBillNo(autoList, map, isAutoBill);
            return successPkIds;
        }
    }

    private void updateBillNo(DynamicObject[] autoBills, Map<Object, String> map, Boolean isAutoBill) {
        if (!isAutoBill) {
            return;
        }
        for (DynamicObject bill : autoBills) {
            // Each bill looks up the number captured by getBillNos under its primary key; a bill
            // with no entry gets null.
            bill.set("billno", map.get(bill.getPkValue()));
        }
        SaveServiceHelper.update(autoBills);
    }

    private Map<Object, String> getBillNos(DynamicObject[] autoBills, Boolean isAutoBill) {
        if (!isAutoBill) {
            return Collections.emptyMap();
        }
        Map<Object, String> map = new HashMap<>(16);
        for (DynamicObject bill : autoBills) {
            String billno = bill.getString("billno");
            map.put(bill.getPkValue(), billno);
        }
        return map;
    }

    public void setWriteOffLog(WriteOffNLogInfo writeOffLog) {
        this.writeOffLog = writeOffLog;
    }

    private long logWriteOffTask(String taskName, String taskClass, String branchcode, Object commonParam) {
        if (this.writeOffLog != null) {
            String reqParam = null;
            // When the flag is on, the serialized param is stored on the task entry; otherwise it
            // only goes to the info log and the entry gets null.
            if (executeContext.getWfParam().isLogKdtxParam()) {
                // The param is serialized at call time, so fields set on it afterwards are not
                // part of this JSON.
                reqParam = JSONObject.toJSONString(commonParam);
            } else {
                logger.info("kdtxWriteOff：" + taskName + "\n 请求参数"
                    + JSONObject.toJSONString(commonParam));
            }
            return this.writeOffLog.addTaskEntry(taskName, taskClass, branchcode,
                businessInfos.get(0), reqParam);
        }
        // Zero is returned as the log id when no log holder was set, and that value is still
        // placed in the param.
        return 0;
    }
}
