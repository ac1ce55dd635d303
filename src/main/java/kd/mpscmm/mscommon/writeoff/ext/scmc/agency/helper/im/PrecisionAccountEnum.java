/*
 * Enum without constants that only forwards a precision mode value to the scmc enums
 * PrecisionAccountEnum to obtain a RoundingMode.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.RoundingMode;

/**
 * 库存单据的精度取值方式，与 ext.scmc.enums.PrecisionAccountEnum 取值一致
 */
public enum PrecisionAccountEnum {
    ;

    public static RoundingMode getEnumByVal(int value) {
        return kd.mpscmm.mscommon.writeoff.ext.scmc.enums.PrecisionAccountEnum.getEnumByVal(value);
    }
}
