/*
 * Converts amounts between a foreign currency and the base currency using a direct rate from one
 * exchange-rate table. Both conversion directions share getRate, which asks BaseDataServiceHelper
 * for the rate of a currency on a date and keeps the answer in a per-instance map, so one instance
 * queries each currency and date only once. A null amount, a null currency or the base currency
 * itself passes through unchanged. A missing or zero rate raises KDBizException.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 核算组织本位币与原币之间的金额换算，汇率取核算组织汇率表在汇率日期的直接汇率
 */
public class StandardAmtExchange {

    private final DynamicObject baseCurrency;

    private final Long exRateTableId;

    /**
     * Keyed by the currency primary key, "#" and the Date's toString; entries are never removed,
     * so the map lives as long as the instance.
     */
    private final Map<String, BigDecimal> rateCache = new HashMap<>(8);

    /**
     * @param baseCurrency  本位币（amtprecision 为金额精度）
     * @param exRateTableId 汇率表
     */
    public StandardAmtExchange(DynamicObject baseCurrency, Long exRateTableId) {
        this.baseCurrency = baseCurrency;
        this.exRateTableId = exRateTableId;
    }

    /**
     * 原币金额换算为本位币金额，按本位币金额精度四舍五入
     */
    public BigDecimal exchangeToStandardAmt(BigDecimal amount, DynamicObject currency, Date exRateDate) {
        if (amount == null || isBaseCurrency(currency)) {
            return amount;
        }
        // The result takes the base currency's precision; e.g. 100.00 at rate 7.1 with
        // amtprecision 2 gives 710.00.
        return amount.multiply(getRate(currency, exRateDate))
                .setScale(baseCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * 本位币金额换算回原币金额，按原币金额精度四舍五入
     */
    public BigDecimal exchangeToSourceAmt(BigDecimal amount, DynamicObject currency, Date exRateDate) {
        if (amount == null || isBaseCurrency(currency)) {
            return amount;
        }
        // Rounds to the source currency's own precision; e.g. 710.00 / 7.1 at precision 2 gives
        // 100.00. A zero divisor cannot arrive because getRate rejects zero rates.
        return amount.divide(getRate(currency, exRateDate), currency.getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    private boolean isBaseCurrency(DynamicObject currency) {
        // A null currency counts as base currency, so both conversions return the amount as is.
        return currency == null || currency.getPkValue().equals(baseCurrency.getPkValue());
    }

    /**
     * 汇率日期为空时取当前日期
     */
    private BigDecimal getRate(DynamicObject currency, Date exRateDate) {
        if (exRateDate == null) {
            exRateDate = TimeServiceHelper.now();
        }
        String key = currency.getPkValue() + "#" + exRateDate;
        BigDecimal rate = rateCache.get(key);
        if (rate == null) {
            // The primary keys are cast to Long, so a currency or base currency with another key
            // type throws ClassCastException here.
            rate = BaseDataServiceHelper.getExchangeRate(exRateTableId, (Long) currency.getPkValue(),
                    (Long) baseCurrency.getPkValue(), exRateDate);
            // Null and zero are both rejected so that exchangeToSourceAmt never divides by zero;
            // the failed lookup is not cached and is retried on the next call.
            if (rate == null || rate.signum() == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("币别%1$s到本位币%2$s没有可用的汇率。",
                        "StandardAmtExchange_0", "mpscmm-mscommon-writeoff"), currency.getString("name"),
                        baseCurrency.getString("name")));
            }
            rateCache.put(key, rate);
        }
        return rate;
    }
}
