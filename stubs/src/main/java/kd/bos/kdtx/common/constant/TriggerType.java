/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): how a KDTX step was started (by the transaction or by hand).
 */
package kd.bos.kdtx.common.constant;

public enum TriggerType {
    AUTO(0, "自动"), MANUAL(1, "手工");

    private final int value;

    private final String name;

    TriggerType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static TriggerType get(int value) {
        for (TriggerType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("TriggerType " + value);
    }
}
