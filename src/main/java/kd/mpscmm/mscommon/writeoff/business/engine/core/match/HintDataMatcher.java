/*
 * Caches hint-query result rows per match entry and target bill alias, then filters them locally
 * by evaluating a formula against each row. Every map is keyed by the same "entryId#alias" string
 * from buildKey, so addMatchData must run for a key before getHintDataIds or getMatchedBill read
 * it. Each add overload also records its query filters as condition info. The BOTP overload
 * additionally stores a source-to-target id map, which getLinkInfo unions for a list of write-off
 * objects. Fields the formula references are checked against the row's entity type, and a failure
 * raises a business error naming the bill.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

public class HintDataMatcher {

    public static final Log log = LogFactory.getLog(HintDataMatcher.class);

    /**
     * Hint query result rows per key; this is the only map that clearCachedData empties.
     */
    private Map<String, List<DynamicObject>> matchDataMap = new HashMap<>(16);

    /**
     * Per key, maps a source object pk to its linked target ids; only the BOTP overload of
     * addMatchData fills it.
     */
    private Map<String, Map<Long, Set<Long>>> botpLinkInfos = new HashMap<>(16);

    private Map<String, List<WriteOffMatchConditionInfo>> hintMatchInfos = new HashMap<>(16);

    /**
     * Marks keys whose ids were already read through getHintDataIds; values are always true, so
     * only the presence of a key matters.
     */
    private Map<String, Boolean> snapshot = new HashMap<>(16);

    /**
     * Localized bill name per key, used in field-failure error messages.
     */
    private Map<String, String> billAliasToBillName = new HashMap<>(16);

    /**
     * True when rows were stored for this key, even an empty list; it becomes false again after
     * clearCachedData.
     */
    public boolean isOnHint(Long matchEntryId, String targetBillAlias){
        List<DynamicObject> matcherDataSet = this.matchDataMap.get(this.buildKey(matchEntryId, targetBillAlias));
        return matcherDataSet != null;
    }

    public Boolean isAlreadyGetIds(Long matchEntryId, String billAlias){
        Boolean result = snapshot.get(this.buildKey(matchEntryId, billAlias));
        return result != null;
    }

    /**
     * 获取下游提示的所有数据id，并记录已获取过
     */
    public Set<Object> getHintDataIds(Long matchEntryId, String billAlias){
        Set<Object> ids = new HashSet<>(16);
        String buildKey = this.buildKey(matchEntryId, billAlias);

        // Expects rows stored under this key by addMatchData; ids go into a set, so a repeated id
        // across rows is kept once.
        List<DynamicObject> datas = this.matchDataMap.get(buildKey);
        for(DynamicObject data : datas){
            ids.add(data.get("id"));
        }
        // Records the read so that isAlreadyGetIds returns true for this key afterwards;
        // clearCachedData does not reset this mark.
        snapshot.put(buildKey,true);
        return ids;
    }

    public Set<Long> getLinkInfo(Long matchEntryId, String billAlias, List<WriteOffObject> objs) {

        Map<Long, Set<Long>> botpLinkInfos = this.botpLinkInfos.get(buildKey(matchEntryId, billAlias));
        // Null, not an empty set, means no link map was stored for the key; objects whose pk has
        // no linked ids add nothing, so the result can be empty.
        if(botpLinkInfos == null){
            return null;
        }
        Set<Long> ids = new HashSet<>(16);
        for(WriteOffObject obj : objs){
            Set<Long> set = botpLinkInfos.get(obj.getWriteOffObjectPk());
            if(set != null){
                ids.addAll(set);
            }
        }
        return ids;
    }

    public List<DynamicObject> getMatchedBill(Long matchEntryId, String billAlias, String mainFieldEntryId, String bosExpression) {
        return this.getMatchedBill(matchDataMap, buildKey(matchEntryId, billAlias), mainFieldEntryId, bosExpression);
    }

    /**
     * 在本地用公式计算关联条件，筛选出匹配的单据数据
     */
    private List<DynamicObject> getMatchedBill(Map<String, List<DynamicObject>> matchDataMap,String matchKey,
                                               String mainFieldEntryId, String bosExpression) {
        List<DynamicObject> result = new ArrayList<>(16);
        // The expression is parsed once; each stored row is evaluated with its own variable values
        // and kept, in stored order, when the formula yields true.
        BOSExpression expression = new BOSExpression(bosExpression);
        for(DynamicObject data : matchDataMap.get(matchKey)){
            Set<String> vars = expression.getVars();
            Map<String, Object> dataMaps = getDataMap(matchKey, data, vars);
            Boolean isMatch = (Boolean)FormulaEngine.execExcelFormula(expression.getExpr(), dataMaps);
            if (isMatch) {
                result.add(data);
            }
        }
        return result;
    }

    /**
     * 获得公式中需要用来计算的公式变量数据
     */
    private Map<String, Object> getDataMap(String matchKey, DynamicObject data, Set<String> vars) {
        Map<String, Object> mapValue = new HashMap<>(16);
        for (String var : vars) {
            Object value;
            // A field name the row cannot resolve is logged with its stack trace and rethrown as a
            // business error naming the bill and the variable.
            try {
                value = data.get(var);
            }catch(Exception e) {
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDBizException(EngineLang.getHintBillFieldFail(billAliasToBillName.get(matchKey), var));
            }

            // 值为空时校验该属性在实体上是否存在
            if (value == null) {
                // A null value is accepted for a property that exists, so only an unknown field
                // name fails here.
                DynamicProperty property = ((DynamicObjectType) data.getDataEntityType()).getProperty(var);
                if (property == null) {
                    throw new KDBizException(EngineLang.getHintBillFieldFail(billAliasToBillName.get(matchKey), var));
                }
            }
            mapValue.put(var,value);
        }
        return mapValue;
    }

    public void addMatchData(Long matchEntryId, List<DynamicObject> hintQueryResults, List<QFilter> hintQueryFilters, Map<Long, Set<Long>> srcToTgtList, WriteOffBillConfig tgtBillConf) {
        // Storing under the same key again replaces the earlier rows, link map and condition info.
        String buildKey = this.buildKey(matchEntryId, tgtBillConf.getBillAlias());
        this.addDataInfo(hintQueryResults, tgtBillConf, buildKey);
        this.botpLinkInfos.put(buildKey, srcToTgtList);
        // Condition info records the string form of the filter list under the BOTP link label,
        // with "=" as the operator.
        this.hintMatchInfos.put(buildKey, Collections.singletonList(new WriteOffMatchConditionInfo(NounLang.botpLink(),
                "=", String.valueOf(hintQueryFilters))));
    }

    public void addMatchData(Long matchEntryId, List<DynamicObject> hintQueryResults, List<QFilter> hintQueryFilters, WriteOffBillConfig tgtBillConf) {
        String buildKey = this.buildKey(matchEntryId, tgtBillConf.getBillAlias());
        this.addDataInfo(hintQueryResults, tgtBillConf, buildKey);
        // This overload leaves botpLinkInfos untouched, so a link map stored earlier by the BOTP
        // overload for this key still answers getLinkInfo.
        this.hintMatchInfos.put(buildKey, Collections.singletonList(new WriteOffMatchConditionInfo(NounLang.hintQuery(),
                "=", String.valueOf(hintQueryFilters))));
    }

    private void addDataInfo(List<DynamicObject> hintQueryResults, WriteOffBillConfig tgtBillConf, String buildKey) {
        // The bill name is read from the config's wfbillalias reference and resolved to the
        // current locale's value.
        ILocaleString billName = tgtBillConf.getObj().getDynamicObject("wfbillalias").getLocaleString("wfbill.name");
        this.billAliasToBillName.put(buildKey, billName.getLocaleValue());
        this.matchDataMap.put(buildKey, hintQueryResults);
    }

    private String buildKey(Long matchEntryId, String billAlias){
        // For example, entry 1001 and alias ar give "1001#ar"; a null entry id gives "null#ar".
        return matchEntryId + "#" + billAlias;
    }

    public boolean isNoMatchData(Long matchId, String billAlias) {
        // Unlike isOnHint, an empty stored list also counts as having no data.
        List<DynamicObject> matcherDataSet = this.matchDataMap.get(this.buildKey(matchId, billAlias));
        return matcherDataSet == null || matcherDataSet.isEmpty();
    }

    public void clearCachedData(){
        // Only the rows are dropped; link maps, condition info, bill names and read marks stay.
        matchDataMap.clear();
    }

    public List<WriteOffMatchConditionInfo> getWriteOffMatchConditionInfos(Long matchId, String billAlias) {
        String buildKey = this.buildKey(matchId, billAlias);
        // Returns null when no addMatchData call has stored condition info for the key.
        return this.hintMatchInfos.get(buildKey);
    }
}
