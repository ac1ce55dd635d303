/*
 * Rounds a quantity to the unit's precision digits, using the rounding mode mapped from the unit's
 * precisionaccount value.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按计量单位的精度与精度取值方式处理数量
 */
public class PrecisionAccountHelper {

    private PrecisionAccountHelper() {
    }

    /**
     * @param unit 计量单位（precision、precisionaccount），为空时不处理
     * @param qty  数量
     * @return 按单位精度舍入后的数量
     */
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal qty) {
        // Returning qty as it is covers both null cases, so a null quantity stays null.
        if (unit == null || qty == null) {
            return qty;
        }
        return qty.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
    }
}
