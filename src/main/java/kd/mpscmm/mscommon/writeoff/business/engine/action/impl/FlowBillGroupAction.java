/*
 * Turns a flow write-off request (a bill entity, its bill ids and an operation key) into match
 * groups ready for execution. getBillGroup walks each write-off type config that has bill configs
 * for the requested entity, and sends it either down the share-assist path or the normal and
 * share-main path. Both paths load bill rows, build write-off objects and hand bill groups to
 * splitGroup. splitGroup fans them out per operate config and scheme, then by match rule and share
 * rule. Org eligibility for selected types is read once from an inventory parameter table and
 * cached in orgAndValueMap for later calls on the same instance.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.service.AutoVerifyParamService;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextFlowConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffBillGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

import org.apache.commons.collections.CollectionUtils;

/**
 * 流程核销单据分组处理
 * 
 */
public class FlowBillGroupAction extends AbstractBillGroupAction {

    // 需校验组织核销方案参数的核销类别
    public static final Set<Long> allWFPlanTypeIdSet = new HashSet<Long>(16);
    /**
     * Lazily built cache from org id to the iswriteoffplan value. It is null until the first
     * isWriteOffPlan call, and after that this instance does not read the table again.
     */
    private Map<Long, String> orgAndValueMap;
    static {
        // Write-off types whose bills are kept only when isWriteOffPlan allows the bill's org;
        // doWriteOffAndShareMainGroup checks membership.
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURIN);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_AP_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURRECIVE);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_SALOUT);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_OMCMPLIN);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK);
    }

    /**
     * 获取合法的分组
     * 
     * @return
     */
    @Override
    protected List<WriteOffMatchGroup> getBillGroup() {
        // 构建分组对象
        WriteOffExecuteContext executeContext = this.getExecuteContext();
        // The cast holds only when the context carries a FlowWriteOffReqParam; any other request
        // type throws ClassCastException here.
        FlowWriteOffReqParam reqParam = (FlowWriteOffReqParam)executeContext.getReqParam();
        String reqbillEntity = reqParam.getReqbillEntity();// 单据实体
        // Collects groups from every matching type, so one request can yield groups under several
        // write-off types.
        List<WriteOffMatchGroup> groups = new ArrayList<>(16);
        // 获取检查关联流程类别的配置
        List<WriteOffTypeConfig> typeConfigs = this.getConfigManager().getAllWriteOffTypeConfigs();
        for (WriteOffTypeConfig typeConfig : typeConfigs) {
            // 1、遍历分组配置
            log.info("读取类别" + typeConfig.getName() + "分组配置");

            // Only bill configs for the requested entity matter; a type with none is skipped
            // entirely.
            List<WriteOffBillConfig> bills =
                typeConfig.getBillConfigs().stream().filter(n -> n.getBillType().equals(reqbillEntity)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(bills)) {
                continue;
            }

            List<WriteOffMatchGroup> billGroup = null;
            // The first matching config alone decides the path. With share assist only that config
            // is used; otherwise all matching configs are passed on.
            if (bills.get(0).isShareAssist()) {// 辅助分摊
                billGroup = doShareAssistGroup(typeConfig, bills.get(0), reqParam);
            } else {
                // 普通核销单与核销分摊单，相同处理模式
                billGroup = doWriteOffAndShareMainGroup(typeConfig, bills, reqParam);
            }
            // Both paths return an empty list rather than null when nothing matches.
            groups.addAll(billGroup);

        }
        return groups;
    }

    /**
     * 辅助分摊单
     * 
     * @param typeConfig type config
     * @param reqParam request param
     * @return list of group
     */
    private List<WriteOffMatchGroup> doShareAssistGroup(WriteOffTypeConfig typeConfig, WriteOffBillConfig billTypeConfig,
        FlowWriteOffReqParam reqParam) {
        // 辅助分摊单，取分摊规则上的单据配置信息，取分子信息关联的主表值
        WorkflowSchemeConfig workFlowShemeConfig = this.getConfigManager().getWorkflowSchemeByWriteOffTypeId(typeConfig.getId());
        // Operate configs are looked up by bill alias and the request's operation key; with none,
        // this type yields no groups.
        List<WorkflowBillOperateConfig> operateConfigs =
            workFlowShemeConfig.getBillOperateConfigByOper(billTypeConfig.getBillAlias(), reqParam.getOperationKey());
        if (operateConfigs == null || operateConfigs.isEmpty()) {
            log.info("核销平台获取单据分组失败，没有匹配的流程核销单据配置。" + billTypeConfig.getBillAlias());
            return Collections.emptyList();
        }
        // 取分摊规则，获取分摊关联单据的字段信息
        WFFieldInfo mainColumn = null;
        // Labeled loop that stops at the first share-rule bill whose numerator calc field id name
        // is not "id". mainColumn is assigned before the test, so if every numerator uses "id" it
        // ends up holding the last one visited. It stays null only when no share-rule bill config
        // is visited at all.
        findMainColumn:
        for (WorkflowBillOperateConfig workflowBillOperateConfig : operateConfigs) {
            List<SchemeContextFlowConfig> configs = workflowBillOperateConfig.getSchemeContextConfigs();
            for (SchemeContextFlowConfig config : configs) {
                SchemeConfig schemeConfig = this.getConfigManager().getSchemeConfigById(config.getSchemeId(), typeConfig.getId());
                ShareRuleConfig srConfig = this.getConfigManager().getShareRuleConfigById(schemeConfig.getShareRuleId());
                for (ShareRuleBillConfig srBillConfig : srConfig.getShareBillConfigs()) {
                    String wfCalcFieldIdName = srBillConfig.getNumerator().getWfFieldInfo().getWfCalcFieldIdName();
                    mainColumn = srBillConfig.getNumerator().getWfFieldInfo();
                    if (!"id".equals(wfCalcFieldIdName)) {
                        break findMainColumn;// 取关联单据上的值，需查一下单据的编码值。
                    }
                }
            }
        }
        if (mainColumn == null) {
            // Reached only when the scheme configs yield no share-rule bill config.
            throw new KDBizException("Sharerule Config erro.");
        }

        // 根据单据id加载单据数据行
        List<QFilter> filters = new ArrayList<QFilter>(16);
        // The bill config's filters are applied together with the id list, so requested bills that
        // fail the type's conditions are not loaded.
        filters.addAll(billTypeConfig.getFilters());
        filters.add(new QFilter("id", "in", reqParam.getReqbillIds()));
        // Rows come from the entry given by the numerator field's main-field calc class, not from
        // the bill config's main field entry.
        DynamicObjectCollection dataEntities = this.getExecuteContext().getBillDataSource().queryBillData(reqParam.getReqbillEntity(),
            mainColumn.getMainFieldCalClass().mainFieldEntry(), filters.toArray(new QFilter[filters.size()]));
        if (CollectionUtils.isEmpty(dataEntities)) {
            log.info("核销平台：不满足核销类别条件或单据不存在。" + reqParam.getReqbillIds());
            return Collections.emptyList();
        }

        // 组织核销对象数据
        List<WriteOffObject> shareObjs = WriteOffGroupHelper.buildShareAssistObjects(typeConfig, billTypeConfig, dataEntities, mainColumn);
        // 构建只有一个核销对象的分组
        WriteOffBillGroup writeOffGroup = new WriteOffBillGroup(typeConfig, billTypeConfig);
        writeOffGroup.addWriteOffObjects(shareObjs);
        // All objects sit in one bill group. The true flag makes splitGroup attach the share rule
        // to each resulting group instead of splitting by it.
        return splitGroup(typeConfig, reqParam, Collections.singletonList(writeOffGroup), true);
    }

    /**
     * 普通核销单与核销分摊单
     * 
     *
     * @param typeConfig type config
     * @param reqParam request param
     * @return list of group
     *
     */
    private List<WriteOffMatchGroup> doWriteOffAndShareMainGroup(WriteOffTypeConfig typeConfig, List<WriteOffBillConfig> bills,
        FlowWriteOffReqParam reqParam) {
        // The first bill config's main field entry decides which entry rows are loaded, whichever
        // config later claims them.
        String mainFieldEntry = bills.get(0).getMainFieldEntry();
        QFilter queryFilter = new QFilter("id", "in", reqParam.getReqbillIds());
        DynamicObjectCollection dataEntities = this.getExecuteContext().getBillDataSource()
            .queryBillData(reqParam.getReqbillEntity(), mainFieldEntry, queryFilter);
        if (CollectionUtils.isEmpty(dataEntities)) {
            // Unlike the share-assist path, bills that are missing here raise an error instead of
            // giving an empty result.
            throw new KDBizException(EngineLang.reqBillNotExist(reqParam.getReqbillIds()));
        }

        if (allWFPlanTypeIdSet.contains(typeConfig.getId())) {
            // 只保留组织允许核销的单据
            dataEntities.removeIf(dataEntity -> !isWriteOffPlan(dataEntity.getLong("org")));
            if (dataEntities.isEmpty()) {
                log.info("核销平台：当前组织无法进行核销。");
                return Collections.emptyList();
            }
        }
        // 采购贷项通知单无核销的回冲单必须全是自动核销方案的满足自动核销的红蓝单。
        DynamicObject[] wfDataEntities = purinBillIsWriteOff(dataEntities, typeConfig.getId());
        // Empty only for the purchase-in red-backflush type when no bill passes the
        // getAutoVerifyOrRedBill check.
        if (wfDataEntities == null || wfDataEntities.length == 0) {
            return Collections.emptyList();
        }
        WfPluginExtFactory.start(wfDataEntities, typeConfig);
        // Re-reads all bill configs of the type, not only those passed in as bills.
        List<WriteOffBillGroup> writeOffBillTypeGroups = this.groupBillByWriteOffType(typeConfig, wfDataEntities, reqParam.getReqbillEntity());
        if (CollectionUtils.isEmpty(writeOffBillTypeGroups)) {
            // The message is recorded for each bill still in dataEntities, which also holds any
            // bills left out by purinBillIsWriteOff.
            for (DynamicObject dataEntity : dataEntities) {
                this.getExecuteContext().getExecuteInfo().addInfo(dataEntity.getPkValue(), typeConfig.getId(),
                    EngineLang.writeOffTypeNotMatch(typeConfig));
            }
            return Collections.emptyList();
        }
        return this.splitGroup(typeConfig, reqParam, writeOffBillTypeGroups, false);

    }

    /**
     * 如果是采购入库红回冲核销类别，则过滤出满足自动核销的单据才允许继续。
     * 
     * @param dataEntities
     * @return
     */
    private DynamicObject[] purinBillIsWriteOff(DynamicObjectCollection dataEntities, Long wfTypeId) {
        // Every other type passes all rows through unchanged, converted to an array.
        if (!WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK.equals(wfTypeId)) {
            return dataEntities.toArray(new DynamicObject[dataEntities.size()]);
        }
        AutoVerifyParamService autoVerifyParam = new AutoVerifyParamService();

        List<DynamicObject> list = new ArrayList<>(16);
        for (int i = 0; i < dataEntities.size(); i++) {
            DynamicObject curBill = dataEntities.get(i);
            // Keeps a bill only when getAutoVerifyOrRedBill returns true for it, in the original
            // order.
            if (autoVerifyParam.getAutoVerifyOrRedBill(curBill)) {
                list.add(curBill);
            }
        }

        return list.toArray(new DynamicObject[list.size()]);

    }

    /**
     * 对分组进行拆分分组，有多少种方案就会拆多少组，
     * 
     * @param typeConfig
     * @param reqParam
     * @param writeOffBillTypeGroups
     * @return
     */
    private List<WriteOffMatchGroup> splitGroup(WriteOffTypeConfig typeConfig, FlowWriteOffReqParam reqParam,
        List<WriteOffBillGroup> writeOffBillTypeGroups, boolean isShareAssist) {
        List<WriteOffMatchGroup> groups = new ArrayList<>(16);
        // One workflow scheme per write-off type serves every bill group in the list.
        WorkflowSchemeConfig workFlowShemeConfig = this.getConfigManager().getWorkflowSchemeByWriteOffTypeId(typeConfig.getId());
        for (WriteOffBillGroup writeOffBillTypeGroup : writeOffBillTypeGroups) {
            WriteOffBillConfig billTypeConfig = writeOffBillTypeGroup.getBillTypeConfig();
            List<WorkflowBillOperateConfig> operateConfigs =
                workFlowShemeConfig.getBillOperateConfigByOper(billTypeConfig.getBillAlias(), reqParam.getOperationKey());
            // A bill group with no operate config for this operation yields nothing and is logged
            // by its alias.
            if (operateConfigs == null || operateConfigs.isEmpty()) {
                log.info("核销平台获取单据分组失败，没有匹配的流程核销单据配置。" + billTypeConfig.getBillAlias());
                continue;
            }
            List<WriteOffObject> typeWriteOffObjs = writeOffBillTypeGroup.getWriteOffObjects();
            for (WorkflowBillOperateConfig wfFlowConfig : operateConfigs) {
                // When no objects remain in the list, this operate config records a no-scheme
                // message and is skipped.
                if (typeWriteOffObjs.isEmpty()) {
                    this.getExecuteContext().getExecuteInfo().addInfo(typeWriteOffObjs, EngineLang.notFlowSchemeObjs(workFlowShemeConfig));
                    continue;
                }
                // 流程响应，有了流程节点，还需验证是否满足流程响应的过滤情。将匹配的单据取出与方案做关联
                List<WriteOffObject> matchedObj = WriteOffGroupHelper.getMatchedObjAndRemove(wfFlowConfig, typeWriteOffObjs);
                if (matchedObj.isEmpty()) {
                    this.getExecuteContext().getExecuteInfo().addInfo(typeWriteOffObjs, EngineLang.notMatchFlowSchemeFilter(workFlowShemeConfig));
                    continue;
                }
                List<SchemeContextFlowConfig> schemeContextConfigs = wfFlowConfig.getSchemeContextConfigs();
                // Each scheme linked to the operate config groups the same matched objects, so one
                // object can appear in groups under several schemes.
                for (SchemeContextConfig schemeContextConfig : schemeContextConfigs) {
                    // 2、根据方案拆分分组
                    SchemeConfig schemeConfig = this.getConfigManager().getSchemeConfigById(schemeContextConfig.getSchemeId(), typeConfig.getId());
                    if (schemeConfig.isNoCondition()) {// 只有流程的方案不允许执行。
                        this.getExecuteContext().getExecuteInfo().addInfo(matchedObj, schemeConfig.getId(),
                            EngineLang.notAllowExecuteNoCondition(schemeConfig));
                        continue;
                    }
                    // 获取匹配规则配置的配置实例
                    MatchRuleConfig matchRuleConfig = this.getConfigManager().getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeConfig.getId());
                    // 可能会有核销方案的匹配规则被删或未启用。
                    if (matchRuleConfig == null) {
                        this.getExecuteContext().getExecuteInfo().addInfo(matchedObj, schemeConfig.getId(),
                            EngineLang.matchRuleNotEnable(schemeConfig));
                        continue;
                    }
                    if (matchRuleConfig.isTargetDoLargeTextMatch(billTypeConfig.getBillAlias())) {
                        // 核销单的被匹配字段包含大文本，且大文本是用匹配下限值匹配的，无法创建核销关系
                        this.getExecuteContext().getExecuteInfo().addInfo(matchedObj, schemeConfig.getId(),
                            EngineLang.NotSupportTargetDoLargetTextMatch(matchRuleConfig));
                        continue;
                    }
                    // 3、根据分组规则，拆分分组
                    List<WriteOffMatchGroup> writeOffMatchGroups = WriteOffGroupHelper.groupByMatchRule(typeConfig, billTypeConfig, schemeContextConfig,
                        schemeConfig, matchRuleConfig, matchedObj, this.getExecuteContext().getPluginFactory());
                    // 4、如果有分摊规则，拆分分摊规则
                    ShareRuleConfig shareRuleConfig = this.getConfigManager().getShareRuleConfigById(schemeConfig.getShareRuleId());
                    if (shareRuleConfig != null) {
                        if (isShareAssist) {// 如果辅助分摊，直接将自己本身的分组作为条件进行分摊规则分组
                            for (WriteOffMatchGroup writeOffMatchGroup : writeOffMatchGroups) {
                                writeOffMatchGroup.setShareRuleConfig(shareRuleConfig);
                            }
                        } else {
                            // Outside share assist, groups are split further by the share rule; if
                            // none survive, the scheme records a message and adds nothing.
                            writeOffMatchGroups = WriteOffGroupHelper.splitByShareRule(writeOffMatchGroups, shareRuleConfig);
                            if (writeOffMatchGroups.isEmpty()) {
                                this.getExecuteContext().getExecuteInfo().addInfo(matchedObj, schemeConfig.getId(),
                                    EngineLang.noMatchedShareRuleBill(shareRuleConfig));
                                continue;
                            }
                        }
                    }

                    // Each group keeps the operate config that produced it.
                    for (WriteOffMatchGroup writeOffMatchGroup : writeOffMatchGroups) {
                        writeOffMatchGroup.setWfFlowConfig(wfFlowConfig);
                    }
                    groups.addAll(writeOffMatchGroups);
                }
            }

        }
        return groups;
    }

    /**
     * 单据根据核销类别分组
     * 
     * @param typeConfig
     * @param dataEntities
     * @return
     */
    private List<WriteOffBillGroup> groupBillByWriteOffType(WriteOffTypeConfig typeConfig, DynamicObject[] dataEntities, String billEntity) {
        // Tracks write-off object keys already accepted, so a later bill config of the same bill
        // type cannot take the same row again.
        Set<Object> groupedObjIds = new HashSet<>(16);
        List<WriteOffBillGroup> writeOffBillGroups = new ArrayList<>();
        List<WriteOffBillConfig> billConfigs = typeConfig.getBillConfigs();
        for (WriteOffBillConfig billConfig : billConfigs) {
            // Configs marked need-generate never act as the main side and are skipped before the
            // entity check.
            if (billConfig.isNeedGenerate()) {
                log.info("核销平台：自动生成单据不能作为主方进行核销——" + typeConfig.getName());
                continue;
            }
            if (!billEntity.equals(billConfig.getBillType())) {
                continue;
            }
            List<WriteOffObject> writeOffObjects = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                List<WriteOffObject> loadObjects = WriteOffGroupHelper.buildWriteOffObjects(typeConfig, billConfig, dataEntity);
                for (WriteOffObject writeOffObject : loadObjects) {
                    // Rows already placed by an earlier config are skipped without a message.
                    if (groupedObjIds.contains(writeOffObject.getWriteOffObjectPk()) ) {
                        continue;
                    }
                    // 本次可核销金额为0或流程核销已完成的行不参与匹配
                    if (writeOffObject.isCurWriteOffZero() || writeOffObject.isWfComplete()) {
                        WriteOffExeucteInfo executeInfo = this.getExecuteContext().getExecuteInfo();
                        executeInfo.addInfo(dataEntity.getPkValue(), typeConfig.getId(), writeOffObject.getWriteOffObjectPk(), 0L,
                            EngineLang.curWriteOffIsZero(typeConfig, billConfig));
                        continue;
                    }

                    // Both the status-adjusted condition and the high condition must pass. A
                    // failing row gets a filter message and stays unclaimed, so a later config can
                    // still accept it.
                    if (this.checkCondtionWithOutStatus(billConfig, writeOffObject) && billConfig.checkHighCondtion(writeOffObject)) {
                        writeOffObjects.add(writeOffObject);
                        groupedObjIds.add(writeOffObject.getWriteOffObjectPk());
                    } else {
                        WriteOffExeucteInfo executeInfo = this.getExecuteContext().getExecuteInfo();
                        executeInfo.addInfo(dataEntity.getPkValue(), typeConfig.getId(), writeOffObject.getWriteOffObjectPk(), 0L,
                            EngineLang.writeOffTypeNotFilter(typeConfig, billConfig));
                    }
                }
            }
            // A config with no accepted rows produces no group, so the returned list may be empty.
            if (CollectionUtils.isNotEmpty(writeOffObjects)) {// 如果该单据符合当前条件
                WriteOffBillGroup writeOffGroup = new WriteOffBillGroup(typeConfig, billConfig);
                writeOffGroup.addWriteOffObjects(writeOffObjects);
                writeOffBillGroups.add(writeOffGroup);
            }
        }
        return writeOffBillGroups;
    }

    /**
     * 将条件组里面的单据状态剔除。
     * 
     * @param billConfig
     * @param writeOffObject
     * @return
     */
    private boolean checkCondtionWithOutStatus(WriteOffBillConfig billConfig, WriteOffObject writeOffObject) {
        // Starts from the object's condition values and overrides only billstatus.
        Map<String, Object> map = billConfig.getCondtionValueMap(writeOffObject);
        String operationKey = ((FlowWriteOffReqParam)getExecuteContext().getReqParam()).getOperationKey();
        // Maps the operation key to the billstatus used in the check: submit gives B, audit gives
        // C, unsubmit and unaudit give A, and any other key keeps the loaded value. For example,
        // an audit request is checked as if billstatus were C.
        switch (operationKey) {
            case "submit":
                map.put("billstatus", "B");
                break;
            case "audit":
                map.put("billstatus", "C");
                break;
            case "unsubmit":
                map.put("billstatus", "A");
                break;
            case "unaudit":
                map.put("billstatus", "A");
                break;
            default:
                break;
        }
        return billConfig.checCondtionByParamMap(map);
    }

    /**
     * 判断组织是否允许核销
     * 
     * @param orgId
     * @return
     */
    public boolean isWriteOffPlan(Long orgId) {
        if (orgAndValueMap == null) {
            orgAndValueMap = new HashMap<>(16);
            // Reads every org's iswriteoffplan row from the scm route; try-with-resources closes
            // the DataSet once the cache is filled.
            DBRoute route = new DBRoute("scm");
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select forgid,fkey,fvalue from t_im_invdbparam where fkey = 'iswriteoffplan'");
            try (DataSet paramSet = DB.queryDataSet("WriteOffServerHelper", route, sqlBuilder)) {
                for (Row param : paramSet) {
                    orgAndValueMap.put(param.getLong("forgid"), param.getString("fvalue"));
                }
            }
        }

        // A value of "1" under org 0 enables every org. Otherwise the bill's own org needs "1",
        // and any other value or a missing row means false. For example, {0:"0", 100:"1"} allows
        // org 100 and rejects org 200.
        String value = orgAndValueMap.get(0L);
        if (value != null && "1".equals(value)) {
            return true;
        }
        value = orgAndValueMap.get(orgId);
        if (value != null && "1".equals(value)) {
            return true;
        }
        return false;
    }

}
