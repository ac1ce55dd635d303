/*
 * Computes the factor that turns a base-unit quantity into a quantity in another unit. It reads
 * bd_measureunitconv and memoizes results in a string map supplied by the caller.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据计量单位与基本单位的换算
 */
public class BillUnitAndQtytHelper {

    private BillUnitAndQtytHelper() {
    }

    /**
     * 基本单位到计量单位的换算率：计量单位数量 = 基本单位数量 × 换算率
     *
     * @param materialMasterId 物料主档
     * @param baseUnitId       基本单位
     * @param unitId           计量单位
     * @param cache            本次处理的换算率缓存，key 为 物料#基本单位#计量单位
     */
    public static BigDecimal getUnitRateConv(Long materialMasterId, Long baseUnitId, Long unitId, Map<String, String> cache) {
        // A missing base unit or an identical unit needs no lookup and returns one without
        // touching the cache.
        if (baseUnitId == null || baseUnitId.equals(unitId)) {
            return BigDecimal.ONE;
        }
        String key = materialMasterId + "#" + baseUnitId + "#" + unitId;
        // A null cache turns memoizing off. Rates are kept as plain strings and rebuilt into
        // BigDecimal on each hit.
        String cached = cache == null ? null : cache.get(key);
        if (cached != null) {
            return new BigDecimal(cached);
        }
        BigDecimal rate;
        DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "denominator,numerator",
                new QFilter("srcmuid", "=", baseUnitId).and("desmuid", "=", unitId).toArray());
        if (conv != null) {
            // 1 基本单位 = 分子/分母 计量单位
            rate = conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        } else {
            conv = QueryServiceHelper.queryOne("bd_measureunitconv", "denominator,numerator",
                    new QFilter("srcmuid", "=", unitId).and("desmuid", "=", baseUnitId).toArray());
            // When no record exists in either direction, a business error names both unit ids.
            if (conv == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("计量单位%1$s与基本单位%2$s之间没有换算关系。",
                        "BillUnitAndQtytHelper_0", "mpscmm-mscommon-writeoff"), unitId, baseUnitId));
            }
            // The reverse record is inverted. Example: numerator 1000 and denominator 1, from the
            // unit to the base unit, give 0.0010000000.
            rate = conv.getBigDecimal("denominator").divide(conv.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP);
        }
        if (cache != null) {
            cache.put(key, rate.toPlainString());
        }
        return rate;
    }
}
