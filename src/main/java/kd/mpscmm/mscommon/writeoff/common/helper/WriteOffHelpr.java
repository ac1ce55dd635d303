package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.WriteOffBillMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.BillSelectFieldLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadMatchRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.TypeWriteOffLoadAction;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

public class WriteOffHelpr {


    /**
     * 根据指定单据类型，根据方案执行的匹配结果来返回待核销单据与对应已匹配单据
     *
     * @param schemes 方案列表
     * @param entity  单据实体
     * @param billIds 单据内码Id
     * @return 待核销单据Id与对应已匹配单据Id集合
     */
    public static Map<Object, Set<Object>> getMatchedBillByScheme(List<Long> schemes, String entity, List<Object> billIds) {
        Map<Object, DynamicObject> wfSchemeObjs = BusinessDataServiceHelper.loadFromCache("msmod_scheme", new QFilter("id", "in", schemes).toArray());
        Map<Long, List<SchemeConfig>> wftToSchemes = new HashMap<>(16);
        //匹配规则
        Set<Long> matchRuleId = new HashSet<>(16);
        //获取方案信息(1:不是无条件匹配  2:匹配规则不能为空  3:方案启用)
        for (DynamicObject schemeObj : wfSchemeObjs.values()) {
            DynamicObject matchRule = schemeObj.getDynamicObject("matchrule");
            // 匹配方式
            if (schemeObj.getBoolean("isunconditionmatch") || matchRule == null || !schemeObj.getBoolean("enable")) {
                continue;
            }
            // Rule ids gathered here feed the single batch load of match rules below, so every
            // scheme that passes the filter has its rule available later.
            matchRuleId.add(matchRule.getLong("id"));
            DynamicObject wfType = schemeObj.getDynamicObject("writeofftype");
            // Schemes are grouped under their write-off type id; the type loop below prunes this
            // map.
            MapUtils.mapGetListValue(wftToSchemes, wfType.getLong("id")).add(SchemeConfig.build(schemeObj));
        }

        //核销类型配置
        Map<Long, WriteOffTypeConfig> writeOffTypeConfigs = new HashMap<>(16);
        // 核销类型，核销单据别名
        Map<Long, Object> wftypeAlias = new HashMap<>(16);
        // 加载方案涉及的核销类型
        Map<Object, DynamicObject> wfTypeObjs = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype", new QFilter("id", "in", wftToSchemes.keySet()).toArray());
        for (DynamicObject wfType : wfTypeObjs.values()) {
            // 核销类型ID
            long wfTypeId = wfType.getLong("id");
            // Types whose writeofftype is "B" lose their schemes and get no config, so they never
            // take part in matching.
            if ("B".equals(wfType.getString("writeofftype"))) {
                //跳过B类型的核销类型。
                wftToSchemes.remove(wfTypeId);
                continue;
            }
            // 检索核销类型下是否包含当前单据。
            Boolean isContain = false;
            DynamicObjectCollection writeOffEntries = wfType.getDynamicObjectCollection("writeoffbillentry");
            // 遍历核销单据范围，
            for (DynamicObject writeOffEntry : writeOffEntries) {
                // 参与核销
                if (!writeOffEntry.getBoolean("isinvolved")) {
                    continue;
                }
                // Only manually involved entries count; the first one whose bill number equals the
                // entity decides, and the loop breaks after it.
                if (writeOffEntry.getBoolean("isautogenerate")) {
                    //是自动产生
                    continue;
                }
                DynamicObject wfBillEntry = writeOffEntry.getDynamicObject("wfbillalias");
                // 判断是否需要进行匹配
                if (StringUtils.equals(wfBillEntry.getString("wfbill.number"), entity)) {
                    // 已经包含数据
                    isContain = true;
                    // The alias entry id is kept per type and later turned into a string to pick
                    // the matching bill config.
                    wftypeAlias.put(wfTypeId, wfBillEntry.get("id"));
                    break;
                }
            }
            // A type that does not cover the entity is removed from the scheme map and gets no
            // config, so the matching loop never visits it.
            if (!isContain) {
                // 不包含数据，移除
                wftToSchemes.remove(wfTypeId);
                continue;
            }
            writeOffTypeConfigs.put(wfTypeId, WriteOffTypeConfig.build(wfType));
        }
        // 加载出所有的匹配规则信息
        Map<Object, DynamicObject> matchRules = BusinessDataServiceHelper.loadFromCache("msmod_matchrule", new QFilter("id", "in", matchRuleId).toArray());
        // Fails before any bill is loaded when no scheme is left to match with.
        if (wftToSchemes.isEmpty()) {
            throw new KDBizException(new ErrorCode("MSWF-MBS-000001", FormLang.notFitScheme()));
        }
        // The ids are copied into a Long array, so billIds must hold Long values.
        DynamicObject[] datas = BusinessDataServiceHelper.load(billIds.toArray(new Long[billIds.size()]),
                MetadataServiceHelper.getDataEntityType(entity));
        // An empty load means none of the requested bills exist, which is reported as an error.
        if (datas == null || datas.length == 0) {
            throw new KDBizException(new ErrorCode("MSWF-MBS-000002", FormLang.billNotExist()));
        }
        List<DynamicObject> billDatas = Arrays.asList(datas);
        // 匹配结果  主单据对象，匹配对象信息
        Map<Object, Set<Object>> matchResults = new HashMap<>(16);
        for (WriteOffTypeConfig wftConfig : writeOffTypeConfigs.values()) {
            Long wftid = wftConfig.getId();
            // The alias id is looked up as a string, e.g. alias id 123 becomes "123".
            WriteOffBillConfig billConfig = wftConfig.getBillConf(String.valueOf(wftypeAlias.get(wftid)));
            List<SchemeConfig> schemeConfigs = wftToSchemes.get(wftid);
            for (SchemeConfig schemeConfig : schemeConfigs) {
                DynamicObject matchRule = matchRules.get(schemeConfig.getMatchRuleId());
                MatchRuleConfig matchRuleConfig = MatchRuleConfig.build(matchRule);
                // 匹配结果集合，第一个为主单据Id集合
                List<Set<Object>> matchResult = doMatch(wftConfig, billConfig, schemeConfig, matchRuleConfig, billDatas);
                // Index i walks the flat result list from doMatch, whose groups each have the size
                // computed below.
                int i =0;
                // 每个分组：主单据Id集合后跟各匹配关系的匹配单据Id集合
                int groupSize = matchRuleConfig.getByPromoter(billConfig.getBillAlias()).size() + 1;
                // Starts empty so nothing is recorded until the first main set is read at index 0.
                Set<Object> mainBill = Collections.emptySet();
                for (Set<Object> set:matchResult){
                    if (i % groupSize != 0){
                        for (Object mainBillId : mainBill){
                            // Ids are merged into sets, so a bill matched by several schemes or
                            // groups is listed once per main bill.
                            MapUtils.mapGetSetValue(matchResults,mainBillId).addAll(set);
                        }
                    } else {
                        mainBill = set;
                    }
                    i++;
                }
            }
        }
        return matchResults;
    }

    /**
     * 执行匹配
     *
     * @param wftConfig       核销类型配置
     * @param billConfig      核销单据配置
     * @param schemeConfig    方案配置信息
     * @param matchRuleConfig 匹配规则配置
     * @param datas           单据数据
     * @return 每个分组的主单据Id集合及其各匹配关系下的匹配单据Id集合
     */
    private static List<Set<Object>> doMatch(WriteOffTypeConfig wftConfig, WriteOffBillConfig billConfig, SchemeConfig schemeConfig, MatchRuleConfig matchRuleConfig, List<DynamicObject> datas) {
        // Turns every bill into write-off objects, prepares an execute context for this one type,
        // and groups the objects by the match rule. For each group it emits the set of main bill
        // ids, followed by one set of matched bill ids per relation promoted by this bill alias.
        // The caller relies on this exact layout.
        List<WriteOffObject> wfObjs = new ArrayList<>(16);
        for (DynamicObject data : datas) {
            // 先根据匹配的字段信息，自定义方法、核销分组进行预生成核销分组
            List<WriteOffObject> writeOffObjects = WriteOffGroupHelper.buildWriteOffObjects(wftConfig, billConfig, data);
            wfObjs.addAll(writeOffObjects);
        }
        SchemeContextManualConfig config = new SchemeContextManualConfig();
        // The context starts empty and is filled by the load actions. They must run before
        // grouping and matching, because both read the type context and loaded rules from it.
        WriteOffExecuteContext context = WriteOffExecuteContext.createFlow(null, null, null);
        WriteOffActionProcessor.build(Arrays.asList(new TypeWriteOffLoadAction(Collections.singleton(wftConfig.getId())),
                new LoadMatchRuleAction(), new BillSelectFieldLoadAction())).doProcess(context);
        List<WriteOffMatchGroup> groupByMatchRule = WriteOffGroupHelper.groupByMatchRule(wftConfig, billConfig, config, schemeConfig, matchRuleConfig, wfObjs, new PluginFactory(context));
        // 来源-匹配关系
        List<Set<Object>> results = new ArrayList<>(16);
        // This is the same relation list the caller uses to size each group, which keeps the two
        // in step.
        List<MatchRelationConfig> relations = matchRuleConfig.getByPromoter(billConfig.getBillAlias());
        for (WriteOffMatchGroup writeOffMatchGroup : groupByMatchRule){
            List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
            // A set is used because one bill can yield several write-off objects with the same
            // primary key.
            Set<Object> mainBillIds = new HashSet<>(writeOffObjects.size());
            for (WriteOffObject writeOffObject : writeOffObjects){
                mainBillIds.add(writeOffObject.getWriteOffBillPk());
            }
            results.add(mainBillIds);
            for(MatchRelationConfig relation : relations){
                // Each relation is matched separately and contributes one set, even when that set
                // is empty, so group sizes stay fixed.
                List<DynamicObject> matchResult = WriteOffBillMatcher.create(writeOffMatchGroup, relation, context, context.getTypeContext(wftConfig.getId())).getMatchResult();
                Set<Object> subIds = new HashSet<Object>(matchResult.size());
                for (DynamicObject matchBill : matchResult){
                    subIds.add(matchBill.get("id"));
                }
                results.add(subIds);
            }
        }
        return results;
    }

}
