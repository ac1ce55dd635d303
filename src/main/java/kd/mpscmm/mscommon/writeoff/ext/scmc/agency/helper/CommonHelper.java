/*
 * Converts a base-unit quantity into another unit by fetching a conversion rate, then rounds the
 * result with the target unit's precision.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.BillUnitAndQtytHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.PrecisionAccountHelper;

/**
 * 委托代销反写的数量换算
 */
public class CommonHelper {

    private CommonHelper() {
    }

    /**
     * 基本单位数量换算为目标计量单位数量，并按目标单位精度舍入
     *
     * @param masterMaterial 物料主档
     * @param baseUnit       基本单位
     * @param baseQty        基本单位数量
     * @param unit           目标计量单位
     */
    public static BigDecimal getDesQtyConv(DynamicObject masterMaterial, DynamicObject baseUnit, BigDecimal baseQty,
                                           DynamicObject unit) {
        // A fresh map is passed as the rate cache, so each call queries the conversion again. All
        // three objects must be non-null, because getPkValue is read on each of them.
        BigDecimal rate = BillUnitAndQtytHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
                (Long) baseUnit.getPkValue(), (Long) unit.getPkValue(), new HashMap<>(4));
        return PrecisionAccountHelper.dealWithprecision(unit, baseQty.multiply(rate));
    }
}
