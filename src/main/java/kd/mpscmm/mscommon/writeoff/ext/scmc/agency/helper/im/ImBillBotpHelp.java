/*
 * Recomputes price fields on every billentry row of a stock bill. One price is derived from the
 * other through a tax factor of 1 + taxrate/100.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 库存单据下推/拆行后的内部重算：按是否含税与税率重算分录的单价与含税单价
 */
public class ImBillBotpHelp {

    private static final Log logger = LogFactory.getLog(ImBillBotpHelp.class);

    private static final int PRICE_SCALE = 10;

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private ImBillBotpHelp() {
    }

    /**
     * 含税时以含税单价为准倒算单价，不含税时以单价为准算出含税单价
     *
     * @param bill      库存单据
     * @param entityKey 单据标识
     */
    public static void reCalFields(DynamicObject bill, String entityKey) {
        boolean isTax = bill.getBoolean("istax");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal taxRate = row.getBigDecimal("taxrate");
            // A null rate counts as zero, giving a factor of one. Example: taxrate 13 gives factor
            // 1.13.
            BigDecimal factor = BigDecimal.ONE.add((taxRate == null ? BigDecimal.ZERO : taxRate)
                    .divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP));
            if (isTax) {
                BigDecimal priceAndTax = row.getBigDecimal("priceandtax");
                if (priceAndTax != null) {
                    // On a tax-inclusive bill, 113 / 1.13 gives 100.0000000000. A null priceandtax
                    // leaves the row unchanged.
                    row.set("price", priceAndTax.divide(factor, PRICE_SCALE, RoundingMode.HALF_UP));
                }
            } else {
                BigDecimal price = row.getBigDecimal("price");
                if (price != null) {
                    // On a tax-exclusive bill, price 100 with factor 1.13 gives 113.0000000000. A
                    // null price leaves the row unchanged.
                    row.set("priceandtax", price.multiply(factor).setScale(PRICE_SCALE, RoundingMode.HALF_UP));
                }
            }
        }
        logger.info(entityKey + "重算单价完成:" + bill.getPkValue());
    }
}
