/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the stage of a KDTX transaction a log line belongs to.
 */
package kd.bos.kdtx.common.constant;

import java.util.Locale;

public enum ActionType {
    BEGIN("开始事务"), COMMIT("执行分支"), RETRY("重试分支");

    private final String name;

    ActionType(String name) {
        this.name = name;
    }

    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    public static ActionType get(String value) {
        return valueOf(value.toUpperCase(Locale.ROOT));
    }
}
