/*
 * Plain holder for one match condition returned by IMatchPlugin.matchCondition. The default
 * matchCompare in IMatchPlugin reads only matchValue, and compares it as a string.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 匹配插件返回的匹配条件：匹配名、比较符与匹配值
 */
public class MatchPluginResult {

    private String matchName;

    private String comparison;

    private Object matchValue;

    public String getMatchName() {
        return matchName;
    }

    public void setMatchName(String matchName) {
        this.matchName = matchName;
    }

    public String getComparison() {
        return comparison;
    }

    public void setComparison(String comparison) {
        this.comparison = comparison;
    }

    public Object getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(Object matchValue) {
        this.matchValue = matchValue;
    }
}
