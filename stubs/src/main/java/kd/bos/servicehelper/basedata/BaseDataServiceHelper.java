/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): base-data services. The exchange rate is read from the
 * exchange-rate base data bd_exrate_tree (exctable, orgcur, cur, excval, effectdate, expirydate) on H2.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * Direct rate of the source currency to the target currency in the rate table, valid on the date; null if none.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(tgtCurrencyId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exctable", "=", exRateTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", tgtCurrencyId).and("effectdate", "<=", date).and("expirydate", ">=", date);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate_tree", "excval", filter.toArray(),
                "effectdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
    }
}
