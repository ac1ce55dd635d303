/*
 * Match extension for write-off. matchCondition returns name, comparison and value entries for an
 * object. getMatchFilter can narrow the target query for a value. matchCompare decides whether a
 * source value matches. botpTrackRelation names the trace direction between the two bill configs.
 * Every method except matchCondition has a default.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 核销匹配插件
 */
public interface IMatchPlugin extends IWriteOffBasePlugin {

    /**
     * 生效的匹配规则id
     */
    default Set<Long> getMachRuleIds() {
        return null;
    }

    /**
     * 取核销对象的匹配条件值
     */
    List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs);

    /**
     * 按匹配值构建目标单据的过滤条件，null表示不过滤
     */
    default QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId) {
        return null;
    }

    /**
     * 比较匹配值与源值是否匹配，默认按字符串相等
     */
    default Boolean matchCompare(MatchPluginResult response, Object srcValue) {
        // Both sides go through String.valueOf, so 5 and "5" match, and a null match value matches
        // a null source as "null"; a null response never matches.
        return response != null && String.valueOf(response.getMatchValue()).equals(String.valueOf(srcValue));
    }

    /**
     * 匹配数据校验
     */
    default void matchDataValidate(List<WriteOffObjectArgs> createObjects, List<WriteOffObjectArgs> matchObjects) {
    }

    /**
     * 源、目标单据配置间的BOTP追踪方向：trackdown、trackup 或 trackNone
     */
    default String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        // The default reports no trace relation between the two configs.
        return "trackNone";
    }
}
