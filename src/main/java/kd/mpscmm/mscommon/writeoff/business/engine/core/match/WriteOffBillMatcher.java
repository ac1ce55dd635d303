/*
 * Finds the counterpart bill rows that a write-off match group can be matched against, and turns
 * them into write-off objects. The static factory looks up the target bill config. The constructor
 * then resolves the main field, its row-id field and its calculation plugin, taking them from the
 * bill's write-off column config or, when that config is absent, from the group's share-rule
 * numerator. getMatchResult loads rows either through the type context's hint loader or by
 * querying the bill data source with a combined filter. executeMatch wraps each row and keeps
 * those that pass the zero checks, the high conditions and the plugin match conditions. Extra
 * filters and main-field overrides must be supplied before executeMatch is called.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.NumeratorConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.FalseFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.util.BotpLinkHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;

import org.apache.commons.collections.CollectionUtils;

/**
 * 核销平台匹配类
 */
public class WriteOffBillMatcher {
    protected static final Log logger = LogFactory.getLog(WriteOffBillMatcher.class);

    /**
     * Key read from each queried row to collect the ids used for the size limit and for snapshot
     * loading.
     */
    protected static final String ID = "id";
    protected static final String WF_MAINFIELD_ID = "wfCalcFieldId";

    private MatchRelationConfig relationConfig;
    private WriteOffTypeConfig writeOffTypeConfig;
    private WriteOffMatchGroup writeOffMatchGroup;
    private WriteOffExecuteContext executeContext;
    private WriteOffTypeContext writeOffTypeContext;
    /**
     * Caller-supplied filters from addFilter and addFilters; they are appended only when querying
     * outside hint mode.
     */
    private List<IWFFilter> additionQFilter = new ArrayList<>(16);
    /**
     * When set, maps a row's id-field value to the amount passed to
     * setManualInitLogicWriteOffNumber for that row's object; null means no override.
     */
    private Map<Object, BigDecimal> curMainFieldValueMap = null;

    private final WriteOffBillConfig writeOffBillConfig;

    private String billTypeEntity = null;
    private String mainField;
    /**
     * When true, buildMatchWFFilter adds a "main field != 0" filter.
     */
    private boolean isWfBillField = true;
    /**
     * Name of the row-id field; it is used in id "in" filters and to read each row's key in
     * handleMatchResult.
     */
    private String wfCalcFieldIdName;
    private IWriteOffMainFieldCalPlugin mainFieldCalClass;
    /**
     * Non-null only on the share-rule path. It switches object building to the share-rule variant,
     * adds the numerator's condition filters and skips snapshot loading.
     */
    private NumeratorConfig numeratorConfig = null;
    /**
     * Condition info from every filter build is appended here, and nothing in this class clears
     * it, so repeated getMatchResult calls keep adding entries.
     */
    protected List<WriteOffMatchConditionInfo> writeOffMatchConditionInfos = new ArrayList<>(16);
    /**
     * Set only by the non-hint query path; stays null when hint mode was used.
     */
    private QFilter matchConditionQFilter;

    /**
     * 获取匹配对象
     */
    public static WriteOffBillMatcher create(WriteOffMatchGroup writeOffMatchGroup,
                                             MatchRelationConfig relationConfig,
                                             WriteOffExecuteContext executeContext,
                                             WriteOffTypeContext writeOffTypeContext) {
        WriteOffTypeConfig writeOffTypeConfig = writeOffMatchGroup.getTypeConfig();
        // 从单据类型中获取匹配方单据
        String targetBillTypeKey = relationConfig.getTargetBillTypeKey();
        // The target bill is resolved by key from the group's type config; a missing config fails
        // here, before any matcher exists.
        WriteOffBillConfig targetBillConfig = writeOffTypeConfig.getBillConf(targetBillTypeKey);
        if(targetBillConfig == null){
            throw new KDBizException(ResManager.loadKDString("找不到匹配方单据配置。",
                    "WriteOffBillMatcher_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }

        return new WriteOffBillMatcher(writeOffTypeConfig, targetBillConfig, relationConfig, writeOffMatchGroup,
                executeContext, writeOffTypeContext, false);
    }

    private WriteOffBillMatcher(WriteOffTypeConfig writeOffTypeConfig,
                                WriteOffBillConfig writeOffBillConfig,
                                MatchRelationConfig relationConfig,
                                WriteOffMatchGroup writeOffMatchGroup,
                                WriteOffExecuteContext executeContext,
                                WriteOffTypeContext writeOffTypeContext, boolean isSelf) {
        this.relationConfig = relationConfig;
        this.writeOffTypeConfig = writeOffMatchGroup.getTypeConfig();
        this.writeOffMatchGroup = writeOffMatchGroup;
        this.executeContext = executeContext;
        this.writeOffTypeContext = writeOffTypeContext;
        this.writeOffBillConfig = writeOffBillConfig;

        // Must run in the constructor, because query building, BOTP filtering and result wrapping
        // all read the main field, id field name and calculation plugin set here.
        initMatchInfo();
    }

    private void initMatchInfo() {
        // 最终查询匹配结果的单据类型
        billTypeEntity = relationConfig.getTargetBillType();

        ShareRuleBillConfig shareRuleBillConfig = this.writeOffMatchGroup.getShareRuleBillConfig();

        WriteOffColumnConfig writeOffColumnConfig = this.writeOffBillConfig.getWriteOffColumnConfig();
        // Column config takes priority. For example, column config null with a share rule present
        // takes the numerator branch, while column config null with no share rule falls through
        // and throws at the null check below.
        if (writeOffColumnConfig == null && shareRuleBillConfig != null) {
            this.numeratorConfig = shareRuleBillConfig.getNumerator();
            WFFieldInfo numerator = this.numeratorConfig.getWfFieldInfo();

            // 是否为单据字段
            this.isWfBillField = numerator.isWfBillField();
            // 主字段
            this.mainField = numerator.getWriteOffFieldKey();
            // 核销主字段存取id
            this.wfCalcFieldIdName = numerator.getWfCalcFieldIdName();
            // 主字段取值方式
            this.mainFieldCalClass = numerator.getMainFieldCalClass();


        } else {
            if (writeOffColumnConfig == null) {
                throw new KDBizException(EngineLang.NotCongfigMainField(writeOffBillConfig));
            }
            // 是否为单据字段
            this.isWfBillField = writeOffColumnConfig.isWfBillField();
            // 主字段编码
            this.mainField = writeOffColumnConfig.getWriteOffFieldKey();
            // 核销单据类型主字段存取id
            this.wfCalcFieldIdName = writeOffBillConfig.getWfCalcFieldIdName();
            // 主字段取值方式
            this.mainFieldCalClass = writeOffColumnConfig.mainFieldCalClass();

        }
    }

    /**
     * 返回匹配结果
     */
    public List<WriteOffObject> executeMatch() {
        List<DynamicObject> matchEntryDatas = getMatchResult();
        if (matchEntryDatas.isEmpty()) {
            return Collections.emptyList();
        }

        return handleMatchResult(matchEntryDatas);
    }

    /**
     * 返回匹配的单据数据
     */
    public List<DynamicObject> getMatchResult() {
        // 是否有hint匹配时
        HintDataMatcher hintDataLoader = null;
        // The hint loader is consulted only when a type context was given; otherwise the
        // data-source query path is always taken.
        if (writeOffTypeContext != null) {
            hintDataLoader = writeOffTypeContext.getHintDataLoader();
        }

        Long matchId = relationConfig.getMatchId();
        String targetAlias = writeOffBillConfig.getBillAlias();
        List<DynamicObject> matchedBillData;
        // Hint模式下匹配单据
        if (hintDataLoader != null && hintDataLoader.isOnHint(matchId, targetAlias)) {
            if (hintDataLoader.isNoMatchData(matchId, targetAlias)) {
                logger.info("核销平台查询Hint匹配单据结果为空。");
                return Collections.emptyList();
            }
            // 构建匹配条件表达式
            String expressionStr = buildMatchExpression();

            // A null result means no BOTP restriction. An empty set means linked rows were
            // required but none exist, so nothing can match. A non-empty set is ANDed in as an "id
            // in" clause.
            Set<Long> linkInfo = hintDataLoader.getLinkInfo(matchId, targetAlias,
                    writeOffMatchGroup.getWriteOffObjects());
            if (linkInfo != null) {
                if (linkInfo.isEmpty()) {
                    logger.info("核销平台查询BotpLink匹配单据结果为空。");
                    // 设置botplink匹配条件
                    writeOffMatchConditionInfos.add(new WriteOffMatchConditionInfo(NounLang.botpLink(), "=", EngineLang.noBotpLink()));
                    return Collections.emptyList();
                } else {
                    // 通过botp关联构建匹配表达式
                    String botpLinkExpr = new WFMatchFilter(wfCalcFieldIdName, "in", linkInfo)
                            .toExpression();
                    if (StringUtils.isNotEmpty(expressionStr)) {
                        expressionStr += " and " + botpLinkExpr;
                    } else {
                        expressionStr = botpLinkExpr;
                    }
                    // 设置botplink匹配条件
                    writeOffMatchConditionInfos.add(new WriteOffMatchConditionInfo(NounLang.botpLink(), "=", botpLinkExpr));
                }
            }

            matchedBillData = hintDataLoader.getMatchedBill(matchId, targetAlias, wfCalcFieldIdName,
                    expressionStr);
            if (CollectionUtils.isEmpty(matchedBillData)) {
                logger.info("核销平台Hint匹配单据结果为空：" + billTypeEntity + ":" + expressionStr);
                return Collections.emptyList();
            }
            // 非共享规则且尚未获取id时加载单据快照
            if (this.numeratorConfig == null && !hintDataLoader.isAlreadyGetIds(matchId, targetAlias)) {
                writeOffTypeContext.loadSnapShootMap(hintDataLoader.getHintDataIds(matchId, targetAlias),
                        billTypeEntity);
            }
        } else {
            // 构建获取QFilter并设置匹配条件
            QFilter queryFilter = buildMatchQFilter();
            // Kept so callers can read the exact filter used via getMatchConditionQFilter.
            this.matchConditionQFilter = queryFilter;
            // Rows are fetched at the entry level named by the calculation plugin, so each
            // returned object is one main-field row.
            matchedBillData = executeContext.getBillDataSource()
                    .queryBillData(billTypeEntity, mainFieldCalClass.mainFieldEntry(), queryFilter);
            if (CollectionUtils.isEmpty(matchedBillData)) {
                logger.info("核销平台查询匹配单据结果为空：" + billTypeEntity + ":" + queryFilter.toString());
                return Collections.emptyList();
            }
            // The size check here runs on both the share-rule and the normal path, before the
            // snapshot decision.
            List<Object> idList = getMatchBillIds(matchedBillData);

            // 非共享规则时加载单据快照
            if (this.numeratorConfig == null) {
                writeOffTypeContext.loadSnapShootMap(idList,
                        billTypeEntity);
            }
        }
        return matchedBillData;
    }

    private List<Object> getMatchBillIds(List<DynamicObject> matchedBillData) {
        // With the default limit, 5001 ids throw the business exception and 5000 pass.
        List<Object> idList = matchedBillData.stream()
                .map(n -> (n.get(ID))).collect(Collectors.toList());
        if (idList.size() > getMaxHandleSize()) {
            throw new KDBizException(EngineLang.overMaxHandleBillSize(getMaxHandleSize()));
        }
        return idList;
    }

    private String buildMatchExpression() {
        // The same filter list serves both modes: it becomes a string expression for the hint
        // loader here, and a QFilter for the data source in buildMatchQFilter.
        List<IWFFilter> filters = buildMatchWFFilter(true);
        return IWFFilter.toSingleExpression(filters);
    }

    private QFilter buildMatchQFilter() {
        List<IWFFilter> filters = buildMatchWFFilter(false);

        return IWFFilter.toSingleQFilter(filters);
    }

    /**
     * 把所有过滤条件叠加在一起
     */
    private List<IWFFilter> buildMatchWFFilter(boolean isHint) {
        List<IWFFilter> filters = new ArrayList<>();
        // 业务规则关联
        List<IWFFilter> matchRuleFilter = relationConfig.buildMatchRuleFilter(writeOffMatchGroup, wfCalcFieldIdName);
        filters.addAll(matchRuleFilter);
        // 工作流字段等同于单据字段时增加非零过滤
        if (this.isWfBillField) {
            // Excludes rows whose main field is zero, because they have nothing to write off; the
            // matching info records the condition for display.
            WFMatchFilter qtyFilter = new WFMatchFilter(this.mainField, "!=", BigDecimal.ZERO);
            qtyFilter.setInfo(new WriteOffMatchConditionInfo(NounLang.mainField(this.mainField),
                    "!=",
                    String.valueOf(BigDecimal.ZERO)));
            filters.add(qtyFilter);
        }

        // 共享规则分配依据
        if (this.numeratorConfig != null) {
            filters.addAll(numeratorConfig.getWfConditionFilters());
        }

        // 平台扩展过滤条件
        List<IWFFilter> wfExtQfilter = wfExtQfilter(billTypeEntity, wfCalcFieldIdName);
        if (wfExtQfilter != null) {
            filters.addAll(wfExtQfilter);
        }
        // Added in both hint and query modes, so BOTP link restrictions apply either way.
        IWFFilter botpLinkFilter = buildBotpLinkFilter();
        if (botpLinkFilter != null) {
            filters.add(botpLinkFilter);
        }

        // Hint模式时不追加附加过滤和单据条件过滤
        if (!isHint) {
            if (!this.additionQFilter.isEmpty()) {
                filters.addAll(additionQFilter);
            }

            // 单据配置的条件过滤
            List<WFConditionFilter> wfConditionFilters = this.writeOffBillConfig.getWfConditionFilters();
            filters.addAll(wfConditionFilters);
        }

        // 收集匹配条件信息
        for (IWFFilter filter : filters) {
            if (filter instanceof AbstractWFFilter) {
                AbstractWFFilter wfFilter = (AbstractWFFilter) filter;
                WriteOffMatchConditionInfo info = wfFilter.getInfo();
                if (info != null) {
                    writeOffMatchConditionInfos.add(info);
                }
            }
        }

        return filters;
    }

    /**
     * BOTP关联过滤：匹配插件给出追踪方向时只取与本组核销对象有BOTP关联的行，否则为空
     */
    private IWFFilter buildBotpLinkFilter() {
        WriteOffBillConfig srcBillConfig = writeOffMatchGroup.getBillTypeConfig();
        String trackRelation = getMatchPluginProxy().botpTrackRelation(srcBillConfig.getObj(), writeOffBillConfig.getObj());
        // Groups this match group's source entry pks by source bill pk. For example, objects (bill
        // 1, entry 10), (bill 1, entry 11) and (bill 2, entry 20) give {1:[10,11], 2:[20]}. Both
        // pks are cast to Long.
        Map<Long, Set<Long>> billToEntryIds = new HashMap<>(16);
        for (WriteOffObject obj : writeOffMatchGroup.getWriteOffObjects()) {
            billToEntryIds.computeIfAbsent((Long) obj.getWriteOffObjectBase().getWriteOffBillPk(), k -> new HashSet<>(16))
                .add((Long) obj.getWriteOffObjectPk());
        }
        String targetEntry = mainFieldCalClass.mainFieldEntry();
        // The final flag is true when the target main-field entry is empty or equals the bill
        // entity, so the match is made on bill headers rather than entry rows.
        Set<Long> ids = BotpLinkHelper.findLinkRowIds(trackRelation, srcBillConfig.getBillType(), srcBillConfig.getMainFieldEntry(),
            billToEntryIds, billTypeEntity, StringUtils.isEmpty(targetEntry) || billTypeEntity.equals(targetEntry));
        // null from the helper means no BOTP restriction applies. An empty set becomes a
        // FalseFilter so that no row matches; otherwise the filter keeps only the linked ids.
        if (ids == null) {
            return null;
        }
        AbstractWFFilter filter = ids.isEmpty() ? new FalseFilter() : new WFMatchFilter(wfCalcFieldIdName, "in", ids);
        filter.setInfo(new WriteOffMatchConditionInfo(NounLang.botpLink(), "in", String.valueOf(ids)));
        return filter;
    }

    /**
     * 平台扩展过滤条件
     */
    protected List<IWFFilter> wfExtQfilter(String billTypeEntity, String wfCalcFieldIdName) {
        List<Object> fieldValue = writeOffMatchGroup.getMatchKeys();
        // Only the last match key is passed to the plugin, so match keys [a, b, c] give c; an
        // empty key list would fail on index -1.
        List<IWFFilter> wfExtQfilter = getMatchPluginProxy().getMatchFilters(fieldValue.get(fieldValue.size() - 1),
                billTypeEntity,
                wfCalcFieldIdName);
        // Null and empty plugin results are both returned as null, so the caller needs only a null
        // check.
        if (wfExtQfilter != null && !wfExtQfilter.isEmpty()) {
            return wfExtQfilter;
        }
        return null;
    }

    private List<WriteOffObject> handleMatchResult(List<DynamicObject> matchEntryDatas) {
        List<WriteOffObject> targetBillList = new ArrayList<>(12);
        for (DynamicObject entryDynamicObject : matchEntryDatas) {
            // The row's id value is the key into curMainFieldValueMap.
            Object entryPk = entryDynamicObject.get(wfCalcFieldIdName);
            WriteOffObject writeOffObject = null;
            // Share-rule matching builds objects with the group's share-rule config so that
            // amounts follow the numerator rather than the column config.
            if (this.numeratorConfig != null) {// 共享规则
                writeOffObject = WriteOffGroupHelper.buildWriteOffObject(this.writeOffTypeConfig,
                        this.writeOffBillConfig, this.writeOffMatchGroup.getShareRuleBillConfig(), entryDynamicObject,
                        this.writeOffTypeContext);
            } else {
                writeOffObject = WriteOffGroupHelper.buildWriteOffObject(this.writeOffTypeConfig,
                        this.writeOffBillConfig, entryDynamicObject,
                        this.writeOffTypeContext);
            }

            // The override runs before the zero, high-condition and plugin checks below; an id
            // missing from the map passes null.
            if (this.curMainFieldValueMap != null) {
                BigDecimal curWFDecimal = this.curMainFieldValueMap.get(entryPk);
                WriteOffObjectManager.setManualInitLogicWriteOffNumber(writeOffObject.getWriteOffObjectBase(), curWFDecimal);
            }

            // 本次可核销或工作流可核销为零时跳过
            if (writeOffObject.isCurWriteOffZero() || writeOffObject.isWfNumZero()) {
                continue;
            }
            // 校验高级过滤条件
            if (!writeOffBillConfig.checkHighCondtion(writeOffObject)) {
                continue;
            } else {
                // 如果存在匹配插件过滤条件，则进行处理
                boolean isMatch = matchConditon(writeOffObject);
                if (isMatch) {
                    targetBillList.add(writeOffObject);
                }
            }
        }

        return targetBillList;
    }

    private boolean matchConditon(WriteOffObject writeOffObject) {
        MatchPluginProxy matchPluginProxy = getMatchPluginProxy();

        // Plugin results describe extra conditions; each one is compared with a match-key value
        // from the group.
        List<MatchPluginResult> responses = matchPluginProxy
                .matchCondition(WfPluginExtFactory.writeObjectChangeArgs(writeOffObject));

        List<Object> fieldValue = this.writeOffMatchGroup.getMatchKeys();

        // 只要有一个不匹配就返回假
        if (CollectionUtils.isEmpty(responses)) {
            return true;

        } else {
            boolean result = true;
            for (int i = 0; i < responses.size(); i++) {
                MatchPluginResult response = responses.get(i);

                // Plugin values are stored in the match keys after the rule's own condition
                // values. With 2 condition configs and 3 responses, responses 0, 1 and 2 compare
                // against keys 2, 3 and 4.
                int size = relationConfig.getMatchConditionConfigs().size();
                // 与fieldValue中对应的插件匹配值比较
                // in：按BOTP关联取值，已在取数时过滤
                if ("in".equals(response.getComparison())) {
                    continue;
                }
                // The first mismatch sets the result to false and stops the loop.
                Boolean isPluginMatch = matchPluginProxy.matchCompare(response, fieldValue.get(size + i));
                if (!isPluginMatch) {
                    result = false;
                    break;
                }
            }

            return result;
        }


    }

    private MatchPluginProxy getMatchPluginProxy() {
        // Requested from the plugin factory on each call; nothing is cached in this class.
        return executeContext.getPluginFactory().createMatchPluginProxy(this.writeOffTypeConfig,
                relationConfig.getMatchRuleConfig());
    }

    private Integer getMaxHandleSize() {
        // A configured limit wins; otherwise 5000 rows is the cap enforced in getMatchBillIds.
        Integer maxHandleBillSize = this.executeContext.getWfParam().getMaxHandleBillSize();
        if (maxHandleBillSize != null) {
            return maxHandleBillSize;
        }

        return 5000;
    }

    /**
     * Applies only to the non-hint query path and must be called before getMatchResult.
     */
    public void addFilter(IWFFilter additionQFilter) {
        this.additionQFilter.add(additionQFilter);
    }

    public void addFilters(List<IWFFilter> additionQFilters) {
        this.additionQFilter.addAll(additionQFilters);
    }

    /**
     * Read in handleMatchResult, so it must be set before executeMatch to take effect.
     */
    public void setCurMainFieldValueMap(Map<Object, BigDecimal> curMainFieldValueMap) {
        this.curMainFieldValueMap = curMainFieldValueMap;
    }

    /**
     * Null until getMatchResult has taken the data-source query path.
     */
    public QFilter getMatchConditionQFilter() {
        return matchConditionQFilter;
    }

    /**
     * Returns the matcher's own list, so later filter builds keep appending to what the caller
     * holds.
     */
    public List<WriteOffMatchConditionInfo> getWriteOffMatchConditionInfos() {
        return writeOffMatchConditionInfos;
    }
}
