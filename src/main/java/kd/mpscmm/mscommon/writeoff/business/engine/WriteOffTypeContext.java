/*
 * Holds one write-off type's state for a run: match groups, match flags, pre-matched data per
 * scheme, and a record manager, snapshot context and auto-bill context built from the type config.
 * It reaches shared run state through the execute context, taking its log from there and deciding
 * flow versus manual from the request. addRecordBill is where records and snapshots meet. Each
 * record goes to the record manager, and the write-off objects of existing bills that have a
 * calculation field also go to the snapshot context.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.AbstractWriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.AutoBillContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销类别上下文：一个核销类别在本次核销中的匹配分组、核销记录、快照与自动生成单据
 */
public class WriteOffTypeContext extends AbstractWriteOffTypeContext {

    private static final String CAN_WRITE_OFF = "canwriteoff";

    private static final String IS_MATCH = "ismatch";

    private final WriteOffExecuteContext executeContext;

    private final List<WriteOffMatchGroup> matchGroups = new ArrayList<>(16);

    /**
     * Flags read under "canwriteoff" and "ismatch"; isWriteOff and isMatch treat a missing or null
     * flag as false.
     */
    private final Map<String, Boolean> matchParams = new HashMap<>(4);

    /** 方案id → {分组键 → 各队列的预匹配数据} **/
    private final Map<Long, Map<String, List<List<Map<String, Object>>>>> preMatchMap = new HashMap<>(16);

    private final WFRecordManager recordManager;

    private final WFSnapshotContext snapshotContext;

    private final AutoBillContext autoBillContext;

    private final HintDataMatcher hintDataLoader = new HintDataMatcher();

    /** 正在核销的分摊规则单据配置 **/
    private ShareRuleBillConfig shareRuleBillConfig;

    /**
     * All three helpers are built from the same type config; only the record manager also gets the
     * execute context.
     */
    public WriteOffTypeContext(WriteOffTypeConfig typeConfig, WriteOffExecuteContext executeContext) {
        super(typeConfig);
        this.executeContext = executeContext;
        this.recordManager = new WFRecordManager(typeConfig, executeContext);
        this.snapshotContext = new WFSnapshotContext(typeConfig);
        this.autoBillContext = new AutoBillContext(typeConfig);
    }

    public WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public List<WriteOffMatchGroup> getMatchGroup() {
        return matchGroups;
    }

    public void addMatchParams(String key, Boolean value) {
        matchParams.put(key, value);
    }

    /**
     * 记录方案的预匹配数据，同一方案的多个分组合并保存
     */
    public void addMatchParams(Long schemeId, Map<String, List<List<Map<String, Object>>>> groupMatchData) {
        // Merges rather than replaces. For the same scheme, a later call adds new group keys and
        // overwrites only the keys it repeats. For example, groups {A, B} followed by {B, C} leave
        // A from the first call plus B and C from the second.
        preMatchMap.computeIfAbsent(schemeId, k -> new HashMap<>(16)).putAll(groupMatchData);
    }

    public Map<Long, Map<String, List<List<Map<String, Object>>>>> getPreMatchMap() {
        return preMatchMap;
    }

    /**
     * 匹配分组过滤后可核销
     */
    public boolean isWriteOff() {
        return Boolean.TRUE.equals(matchParams.get(CAN_WRITE_OFF));
    }

    /**
     * 匹配到参与方数据
     */
    public boolean isMatch() {
        return Boolean.TRUE.equals(matchParams.get(IS_MATCH));
    }

    public boolean isManualWriteOff() {
        // Manual mode is simply "not flow", so both manual and manual-auto requests count as
        // manual here.
        return !executeContext.isFlowWriteOff();
    }

    public WriteOffNLogInfo getWriteOffLog() {
        // Goes through the execute context, so the log is created on first use and is the same one
        // any other caller gets for this type id.
        return executeContext.getWriteOffLogByTypeId(getTypeConfig().getId());
    }

    /**
     * 发起核销的单据实体：流程核销为请求单据，手工核销为主方分组单据
     */
    public String getBillTypeKey() {
        if (executeContext.isFlowWriteOff()) {
            return ((FlowWriteOffReqParam) executeContext.getReqParam()).getReqbillEntity();
        }
        // For manual runs the bill type comes from the first match group, and it is null until a
        // group has been added.
        return matchGroups.isEmpty() ? null : matchGroups.get(0).getBillTypeConfig().getBillType();
    }

    public WFRecordManager getRecordManager() {
        return recordManager;
    }

    /**
     * 加入生成的核销记录，其中已有单据的核销对象记入核销快照（未设主字段、按分摊规则分子取值的分摊行不扣减，不记快照）
     */
    public void addRecordBill(WriteOffRecordMapper recordMapper) {
        // The whole record is stored first; the loop below only decides which of its write-off
        // objects also get a snapshot.
        recordManager.addRecord(recordMapper);
        for (WriteOffRecordMapper.Mapping mapping : recordMapper.getMappings()) {
            WriteOffObjectBase writeOffObject = mapping.getWriteOffObject();
            // Finds the bill config by the object's bill row key, cast to Long to match
            // WriteOffTypeConfig.getBillConfigsById.
            WriteOffBillConfig billConfig = getTypeConfig().getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
            if (!billConfig.isNeedGenerate() && billConfig.getWriteOffColumnConfig() != null) {
                snapshotContext.addSnapShot(writeOffObject);
            }
        }
    }

    public WFSnapshotContext getSnapshotContext() {
        return snapshotContext;
    }

    public void loadSnapShootMap(Collection<Object> ids, String entity) {
        // Copies the ids into a new list before handing them to the snapshot context.
        snapshotContext.loadSnapShootMap(new ArrayList<>(ids), entity);
    }

    public AutoBillContext getAutoBillContext() {
        return autoBillContext;
    }

    public void addAutoBill(List<GeneratorBillWf> generateBills) {
        autoBillContext.addAutoBill(generateBills);
    }

    public Map<String, DynamicObject> getAutoBillHeadMapping() {
        return autoBillContext.getAutoBillHeadMapping();
    }

    public boolean isMergeAutoBill() {
        return getTypeConfig().isMergeAutoBill();
    }

    public HintDataMatcher getHintDataLoader() {
        return hintDataLoader;
    }

    public ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    public void setShareRuleBillConfig(ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleBillConfig = shareRuleBillConfig;
    }
}
