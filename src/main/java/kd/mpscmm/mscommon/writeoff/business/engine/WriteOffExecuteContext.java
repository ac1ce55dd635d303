/*
 * Holds the state of one write-off request: its parameters, a config manager and plugin factory
 * built around this context, the bill data source, match and manual groups, and per-type contexts
 * and logs. createFlow and createManual wrap the two request kinds, and flow versus manual is
 * later decided by the request's class. Per-type state is created lazily: getTypeContext and
 * getWriteOffLogByTypeId each build an entry for a type id on first use and return it afterwards,
 * keeping types in first-use order. One lazily created sequence number is used by every log of the
 * run, and one seqMap serves all write-off types of the run.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

/**
 * 核销执行上下文：一次核销请求的参数、配置、单据数据源、日志与各核销类别上下文
 */
public class WriteOffExecuteContext {

    private static final String IS_WRITE_LOG = "isWriteLog";

    private final IWriteOffReqParam reqParam;

    private final WriteOffConfigManager configManager;

    private final BillFieldInfoManager billFieldInfo = BillFieldInfoManager.create();

    /**
     * Built from billFieldInfo, which field initializers have already set because it is declared
     * above; swapping the two declarations would pass null.
     */
    private final BillDataSource billDataSource = new BillDataSource(billFieldInfo);

    private final WriteOffExeucteInfo executeInfo = new WriteOffExeucteInfo();

    private final PluginFactory pluginFactory;

    private final List<WriteOffMatchGroup> matchGroups = new ArrayList<>(16);

    private final List<WriteOffManualGroup> manualGroups = new ArrayList<>(16);

    /** 核销类别id → 核销类别上下文 **/
    private final Map<Long, WriteOffTypeContext> typeContexts = new LinkedHashMap<>(16);

    /** 核销类别id → 核销日志 **/
    private final Map<Long, WriteOffNLogInfo> writeOffLogs = new LinkedHashMap<>(16);

    /** 核销对象 → 核销记录关系序号，同一次核销内跨核销类别共享 **/
    private final Map<Object, Object> seqMap = new HashMap<>(16);

    private final Map<String, Object> params = new HashMap<>(16);

    private WriteOffParamManager wfParam;

    private String seq;

    /**
     * Field initializers have already run and reqParam is set before this escapes. configManager
     * is still null while WriteOffConfigManager is being built, and pluginFactory is null while
     * both are.
     */
    private WriteOffExecuteContext(IWriteOffReqParam reqParam) {
        this.reqParam = reqParam;
        this.configManager = new WriteOffConfigManager(this);
        this.pluginFactory = new PluginFactory(this);
    }

    /**
     * 流程核销上下文
     *
     * @param entity 触发单据实体
     * @param ids 触发单据id
     * @param op 触发操作
     */
    public static WriteOffExecuteContext createFlow(String entity, List<Object> ids, String op) {
        // Wrapping the trigger in a FlowWriteOffReqParam is what makes isFlowWriteOff true and
        // lets the logs record the operation and source ids.
        return new WriteOffExecuteContext(new FlowWriteOffReqParam(entity, ids, op));
    }

    /**
     * 手工核销（含手工自动核销）上下文，参与方分组由手工分组动作加入 getWriteOffManualGroups()
     *
     * @param reqParam 手工核销请求参数
     */
    public static WriteOffExecuteContext createManual(AbstractManualReqParam reqParam) {
        return new WriteOffExecuteContext(reqParam);
    }

    public IWriteOffReqParam getReqParam() {
        return reqParam;
    }

    public WriteOffConfigManager getConfigManager() {
        return configManager;
    }

    public BillDataSource getBillDataSource() {
        return billDataSource;
    }

    public BillFieldInfoManager getBillFieldInfo() {
        return billFieldInfo;
    }

    public WriteOffExeucteInfo getExecuteInfo() {
        return executeInfo;
    }

    /**
     * 本次核销的全部匹配分组
     */
    public List<WriteOffMatchGroup> getMatchGroups() {
        return matchGroups;
    }

    public List<WriteOffManualGroup> getWriteOffManualGroups() {
        return manualGroups;
    }

    public PluginFactory getPluginFactory() {
        return pluginFactory;
    }

    /**
     * 核销流水号，同一次核销的记录与日志共用
     */
    public String getSeq() {
        // Generated on the first call and reused afterwards, so every log created by
        // getWriteOffLogByTypeId carries the same value.
        if (seq == null) {
            seq = WriteSeqHelper.getSeq();
        }
        return seq;
    }

    public Map<Object, Object> getSeqMap() {
        return seqMap;
    }

    public String getWfMode() {
        return reqParam.getWfMode();
    }

    public WriteOffParamManager getWfParam() {
        // Created only when first asked for, then reused for the rest of the run.
        if (wfParam == null) {
            wfParam = WriteOffParamManager.create();
        }
        return wfParam;
    }

    public boolean isFlowWriteOff() {
        return reqParam instanceof FlowWriteOffReqParam;
    }

    /**
     * 手工单笔核销
     */
    public boolean isSingle() {
        // Flow requests are never single; for manual requests the flag comes from the request's
        // scheme context config, for example the unilateral flag set by
        // SchemeContextManualConfig.build.
        return reqParam instanceof AbstractManualReqParam
                && ((AbstractManualReqParam) reqParam).getSchemeContextConfig().isSingle();
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * 是否保存核销日志，未设置时保存
     */
    public boolean isWriteLog() {
        // Only an explicit Boolean.FALSE stored under "isWriteLog" disables logging. A missing
        // key, null or the string "false" all keep it on.
        return !Boolean.FALSE.equals(params.get(IS_WRITE_LOG));
    }

    /**
     * 核销类别的日志，首次取用时创建
     */
    public WriteOffNLogInfo getWriteOffLogByTypeId(Long typeId) {
        // computeIfAbsent builds one log per type id. For example, the first call for a type
        // creates a log with this run's sequence and that type's record, adds the operation and
        // source bill ids for a flow request, and sets wfmode to "F" for flow or "M" otherwise.
        // Later calls return the same log.
        return writeOffLogs.computeIfAbsent(typeId, id -> {
            WriteOffNLogInfo logInfo = WriteOffNLogInfo.createLog(getSeq(), getTypeObj(id));
            if (isFlowWriteOff()) {
                FlowWriteOffReqParam flowParam = (FlowWriteOffReqParam) reqParam;
                logInfo.setOp(flowParam.getOperationKey());
                logInfo.addSrcBillIds(flowParam.getReqbillEntity(), flowParam.getReqbillIds());
            }
            logInfo.getWfLogObj().set("wfmode", isFlowWriteOff() ? "F" : "M");
            return logInfo;
        });
    }

    public Collection<WriteOffNLogInfo> getWriteOffLogs() {
        // Returns a live view of the logs in first-use order, so logs created later also appear in
        // it.
        return writeOffLogs.values();
    }

    /**
     * 核销类别上下文，首次取用时按已加载的核销类别配置创建
     */
    public WriteOffTypeContext getTypeContext(Long typeId) {
        // Builds the type context once per id from the config manager's type config. Later calls
        // return the same instance, so groups and records added to it persist for the whole run.
        return typeContexts.computeIfAbsent(typeId,
            id -> new WriteOffTypeContext(configManager.getWfTypeConfigById(id), this));
    }

    private DynamicObject getTypeObj(Long typeId) {
        // Prefers a type record that configManager has already loaded. Otherwise it reads the
        // write-off type by id through BusinessDataServiceHelper.loadSingleFromCache.
        for (WriteOffTypeConfig typeConfig : configManager.getAllWriteOffTypeConfigs()) {
            if (typeConfig.getId().equals(typeId)) {
                return typeConfig.getObj();
            }
        }
        return BusinessDataServiceHelper.loadSingleFromCache(typeId, "msmod_writeofftype");
    }
}
