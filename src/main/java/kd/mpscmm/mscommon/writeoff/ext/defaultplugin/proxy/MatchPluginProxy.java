/*
 * Fans each match plugin call out to every active plugin and merges the answers. Match conditions
 * are concatenated, filters are wrapped into IWFFilter objects with descriptive info, comparisons
 * are combined with logical and, and validation runs on each plugin in turn. A plugin counts as
 * active only when it passes the base type filter and also lists the current match rule id, so
 * setMatchRuleConfig and setTypeConfig must both be called before addPlugins. Overloads that take
 * WriteOffObject convert it to WriteOffObjectArgs first.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 匹配代理类
 */
public class MatchPluginProxy extends AbstractWFPluginProxy<IMatchPlugin> implements IMatchPlugin {

    public static final Log log = LogFactory.getLog(MatchPluginProxy.class);

    /** 匹配规则config **/
    private MatchRuleConfig matchRuleConfig = null;

    public void setMatchRuleConfig(MatchRuleConfig matchRuleConfig) {
        this.matchRuleConfig = matchRuleConfig;
    }

    @Override
    protected boolean isPluginAct(IMatchPlugin p) {
        // super runs first, so a null plugin returns false before getMachRuleIds is called. The
        // rule's object id is cast to Long for the membership test.
        return super.isPluginAct(p) && CommonUtils.isContain(p.getMachRuleIds(), (Long) matchRuleConfig.getObjId());
    }

    @Override
    public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        List<IMatchPlugin> allPlugins = getAllPlugins();
        // With no active plugin, the relation defaults to "trackNone".
        if (allPlugins.isEmpty()) {
            return "trackNone";
        }
        // Only the last plugin decides: the last registered plugin if there is one, otherwise the
        // last standard one.
        IMatchPlugin lastPlugin = allPlugins.get(allPlugins.size() - 1);
        return lastPlugin.botpTrackRelation(srcConfigObj, tgtConfigObj);
    }

    /**
     * 匹配条件取数
     *
     * @param writeOffObject 核销对象
     */
    public List<MatchPluginResult> matchCondition(WriteOffObject writeOffObject) {
        return matchCondition(WfPluginExtFactory.writeObjectChangeArgs(writeOffObject));
    }

    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject) {
        List<IMatchPlugin> allPlugins = getAllPlugins();
        // A plugin that returns null contributes nothing, and the results keep plugin order.
        if (allPlugins.isEmpty()) {
            return Collections.emptyList();
        }
        List<MatchPluginResult> list = new ArrayList<>(4);
        for (IMatchPlugin plugin : allPlugins) {
            List<MatchPluginResult> matchCondition = plugin.matchCondition(writeOffObject);
            if (matchCondition != null) {
                list.addAll(matchCondition);
            }
        }
        return list;
    }

    /**
     * 获取匹配条件的过滤条件
     *
     * @param value 被转换对象
     * @param curEntity 当前对象标识
     * @param findEntity 查找对象标识
     * @return 过滤条件集合
     */
    public List<IWFFilter> getMatchFilters(Object value, String curEntity, String findEntity) {
        List<IMatchPlugin> plugins = getAllPlugins();
        if (plugins.isEmpty()) {
            return Collections.emptyList();
        }
        List<IWFFilter> filters = new ArrayList<>();
        for (IMatchPlugin p : plugins) {
            // Each non-null QFilter becomes its own QWFFilter, tagged with text built from the
            // plugin class and with the filter's string form. Null filters are skipped.
            QFilter qf = p.getMatchFilter(value, curEntity, findEntity);
            if (qf != null) {
                QWFFilter createQFilter = FilterFactory.createQFilter(qf);
                createQFilter.setInfo(
                    new WriteOffMatchConditionInfo(NounLang.extFilter(p.getClass()), null, String.valueOf(qf)));
                filters.add(createQFilter);
            }
        }
        return filters;
    }

    /**
     * 获取匹配条件的过滤条件
     *
     * @param value 被转换对象
     * @param targetEntity 转换目标对象标识
     * @param targetEntryId 转换目标分录标识
     * @return 过滤条件 QFilter
     */
    @Override
    @Deprecated
    public QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId) {
        // The per-plugin filters are merged into one QFilter by IWFFilter.toSingleQFilter. A null
        // return means no plugin supplied a filter.
        List<IWFFilter> matchFilters = getMatchFilters(value, targetEntity, targetEntryId);
        if (matchFilters.isEmpty()) {
            return null;
        }
        return IWFFilter.toSingleQFilter(matchFilters);
    }

    @Override
    public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
        // Starts at true, so with no plugins the comparison passes. The && short-circuits, so once
        // a plugin returns false the later plugins are not asked. Example: with plugins A and B,
        // if A returns false then B is never called and the result is false.
        Boolean result = Boolean.TRUE;
        List<IMatchPlugin> allPlugins = getAllPlugins();
        for (IMatchPlugin plugin : allPlugins) {
            result = result && plugin.matchCompare(response, srcValue);
        }
        return result;
    }

    /**
     * 配置校验
     */
    public void matchObjectDataValidate(List<WriteOffObject> matchObjects, List<WriteOffObject> promoters) {
        matchDataValidate(batchWriteObjectChangeArgs(matchObjects), batchWriteObjectChangeArgs(promoters));
    }

    @Override
    public void matchDataValidate(List<WriteOffObjectArgs> createObjects, List<WriteOffObjectArgs> matchObjects) {
        List<IMatchPlugin> allPlugins = getAllPlugins();
        // Every active plugin validates the same lists in order, and an exception from one stops
        // the rest.
        for (IMatchPlugin plugin : allPlugins) {
            plugin.matchDataValidate(createObjects, matchObjects);
        }
    }
}
