/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the result of a KDTX step.
 */
package kd.bos.kdtx.common.constant;

import java.util.Locale;

public enum TxOperationResult {
    SUCCESS("成功"), FAIL("失败"), WAITING("待执行");

    private final String name;

    TxOperationResult(String name) {
        this.name = name;
    }

    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    public static TxOperationResult get(String value) {
        return valueOf(value.toUpperCase(Locale.ROOT));
    }
}
