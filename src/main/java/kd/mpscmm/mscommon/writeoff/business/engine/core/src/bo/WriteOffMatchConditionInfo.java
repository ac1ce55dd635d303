/*
 * An immutable triple of property name, comparison and value that records one match condition.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

/**
 * 匹配条件信息：记入匹配日志的一项条件（字段、比较符、值）
 */
public class WriteOffMatchConditionInfo {

    private final String propName;

    private final String comparison;

    private final String value;

    public WriteOffMatchConditionInfo(String propName, String comparison, String value) {
        this.propName = propName;
        this.comparison = comparison;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public String getComparison() {
        return comparison;
    }

    public String getValue() {
        return value;
    }
}
