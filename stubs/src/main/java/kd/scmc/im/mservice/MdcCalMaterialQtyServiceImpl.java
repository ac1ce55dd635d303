/*
 * Stand-in for the outside module kd.scmc.im (inventory cloud), micro-service scmc/im/MdcCalMaterialQtyService:
 * the component list of an outsourcing order row, read from im_mdc_omcomplist (rows of the order entry: material
 * master id, configured code, aux property, version, usage qty per produced qty).
 */
package kd.scmc.im.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MdcCalMaterialQtyServiceImpl {

    /**
     * 委外订单分录的用料比例
     *
     * @param orderEntryId 委外订单分录id
     * @return 物料[,配置号][,辅助属性][,版本] -> {用料数量, 生产数量}
     */
    public Map<String, BigDecimal[]> claMaterialforpurOrder(Object orderEntryId) {
        Map<String, BigDecimal[]> result = new HashMap<>(16);
        if (orderEntryId == null) {
            return result;
        }
        String fields = "materialmasterid,configuredcode,auxpty,mversion,useqty,prodqty";
        QFilter filter = new QFilter("orderentryid", "=", Long.valueOf(orderEntryId.toString()));
        for (DynamicObject row : QueryServiceHelper.query("im_mdc_omcomplist", fields, filter.toArray())) {
            StringBuilder key = new StringBuilder().append(row.getLong("materialmasterid"));
            for (String part : new String[] {"configuredcode", "auxpty", "mversion"}) {
                if (row.getLong(part) != 0L) {
                    key.append(',').append(row.getLong(part));
                }
            }
            BigDecimal[] qty = result.computeIfAbsent(key.toString(), k -> new BigDecimal[] {BigDecimal.ZERO, row.getBigDecimal("prodqty")});
            qty[0] = qty[0].add(row.getBigDecimal("useqty"));
        }
        return result;
    }
}
