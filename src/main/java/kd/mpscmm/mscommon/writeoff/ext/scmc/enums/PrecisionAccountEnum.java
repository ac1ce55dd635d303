/*
 * Maps a unit precision code to a Java RoundingMode: 1 is half-up, 2 is down and 3 is up.
 * getEnumByVal finds the code by a linear scan of the constants.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.enums;

import java.math.RoundingMode;

/**
 * 计量单位精度取值方式（bd_measureunits.precisionaccount）与舍入方式的对照
 */
public enum PrecisionAccountEnum {

    /** 四舍五入 */
    ROUND_HALF_UP(1, RoundingMode.HALF_UP),
    /** 舍位 */
    ROUND_DOWN(2, RoundingMode.DOWN),
    /** 进位 */
    ROUND_UP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * 按精度取值方式取舍入方式，未知取值按四舍五入
     */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum item : values()) {
            if (item.value == value) {
                return item.roundingMode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
