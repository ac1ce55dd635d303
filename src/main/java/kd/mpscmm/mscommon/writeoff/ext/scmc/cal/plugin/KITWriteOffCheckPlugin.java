/*
 * Checks sale write-off records for kit parents so that every kit child keeps enough unverified
 * outbound quantity in proportion to the parent. Child ratios are read from sales order entries,
 * and the unverified base quantities of audited outbound child rows are summed per order entry.
 * Each sum is then compared with ratio times the parent's verify quantity. Records that are not
 * kit parents pass without checks.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 套件销售核销校验：核销数量要满足订单子项分录的组合比例
 */
public class KITWriteOffCheckPlugin implements IWriteOffCheckPlugin {
    private static final Log logger = LogFactory.getLog(KITWriteOffCheckPlugin.class);
    /**
     * Holds child ratios for the pid of the current check call only, because loadOrderChildRate
     * clears it before filling it.
     */
    private Map<Long,BigDecimal> childRateMap = new HashMap<Long,BigDecimal>(16);
    /**
     * Entity from which kit child ratios are read.
     */
    private String orderBillEntityNum = "sm_salorder";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE);
    }

    @Override
    public boolean check(DynamicObject recordBill) {
        logger.info("KITWriteOffCheckPlugin-开始check");
        // 记录上没有 producttype 字段时不校验
        if(!recordBill.getDataEntityType().getProperties().containsKey("producttype")) {
            return true;
        }
        // A null or any other product type also passes, so only kitparent records are checked.
        if(!"kitparent".equals(recordBill.getString("producttype"))) {
            logger.info("KITWriteOffCheckPlugin-非父项记录");
            return true;
        }
        // 取出父项ID
        Long pid = recordBill.getLong("pid");
        BigDecimal verifyBaseQty = recordBill.getBigDecimal("verifybaseqty");
        // A negative verify quantity marks a red record. Zero counts as blue.
        boolean isRedBill = verifyBaseQty.compareTo(BigDecimal.ZERO)<0;
        this.loadOrderChildRate(pid);
        // A kit parent with no child order entries cannot be checked and is rejected.
        if(this.childRateMap.isEmpty()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("KITWriteOffCheckPlugin-根据父项ID未获取到订单子项分录,pid:%1$s", "KITWriteOffCheckPlugin_1", "mpscmm-mscommon-writeoff", new Object[0]), pid));
        }
        // 从销售出库单中找出对应的子项，同一订单分录的多行数据要合并
        QFilter childBillQ = new QFilter("billentry.kitproducttype", "=","kitchild");
        // Only outbound bills in status C are counted.
        childBillQ.and("billstatus", "=","C");
        if(isRedBill) {
            // 子项与父项同方向(即:同为蓝字或红字)
            childBillQ.and("billentry.unverifyqty", "<",BigDecimal.ZERO);
        }else {
            childBillQ.and("billentry.unverifyqty", ">",BigDecimal.ZERO);
        }
        childBillQ.and("billentry.pid", "=",pid);
        String childSelect = "billentry.unverifybaseqty as unverifybaseqty,billentry.mainbillentryid as orderentryid";
        DataSet childDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill",
                childSelect, childBillQ.toArray(), null);
        // Rows of the same order entry are summed. For example, outbound child rows with 3 and 2
        // for one order entry give 5.
        childDS = childDS.groupBy(new String[] { "orderentryid" }).sum("unverifybaseqty")
                .finish().select("orderentryid,unverifybaseqty");
        Map<Long,BigDecimal> orderEIdAndUnWfQtyMap = new HashMap<Long,BigDecimal>(16);
        for(Row childRow : childDS) {
            orderEIdAndUnWfQtyMap.put(childRow.getLong("orderentryid"), childRow.getBigDecimal("unverifybaseqty"));
        }
        childDS.close();
        for(Map.Entry<Long,BigDecimal> orderEntry : this.childRateMap.entrySet()) {
            Long orderEntryId = orderEntry.getKey();
            BigDecimal orderEntryRate = orderEntry.getValue();
            // Example: verify qty 4 and rate 2.5 need 10, so 8 remaining fails. For red, verify
            // qty -4 needs -10, and -12 remaining passes because 12 is at least 10.
            BigDecimal childNeedWfQty = verifyBaseQty.multiply(orderEntryRate);
            // A child order entry with no matching outbound rows in the same direction gets null
            // here and fails the check.
            BigDecimal childHasWfQty = orderEIdAndUnWfQtyMap.get(orderEntryId);
            // 订单子项分录没有对应的出库子项数据
            if(childHasWfQty == null) {
                logger.info("KITWriteOffCheckPlugin-订单子项分录没有业务数据，orentryid:" + orderEntryId);
                throw new KDBizException(ResManager.loadKDString("套件销售核销不满足齐套条件，核销失败", "KITWriteOffCheckPlugin_2", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            // 红字时数量为负数，取绝对值比较
            if (childHasWfQty.abs().compareTo(childNeedWfQty.abs())<0) {
                logger.info("KITWriteOffCheckPlugin-剩余未核销数量:" + childHasWfQty + " < 本次需要的未核销数量:" + childNeedWfQty);
                throw new KDBizException(ResManager.loadKDString("套件销售核销不满足齐套条件，核销失败", "KITWriteOffCheckPlugin_2", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            
        }
        // Reached only when every child order entry has enough unverified quantity.
        return true;
    }
    
    /**
     * 描述：从订单上取出父项下各子项相对父项的数量比率
     * @param pid 父项ID
     */
    private void loadOrderChildRate(Long pid) {
        // 只保留本次父项的子项比率
        this.childRateMap.clear();
        // Takes kit child entries with this pid from any sales order, not from one chosen order.
        QFilter orderBillQ = new QFilter("billentry.producttype", "=","kitchild");
        orderBillQ.and("billentry.pid", "=",pid);
        DataSet orderBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), orderBillEntityNum,
                "billentry.pid as pid,billentry.id as entryid,billentry.kitqty as kitqty,billentry.parentqty as parentqty", orderBillQ.toArray(), null);
        // The data set is closed when the block ends, even if reading a row throws.
        try (orderBillDS) {
            for(Row row : orderBillDS) {
                Long entryId = row.getLong("entryid");
                BigDecimal kitQty = row.getBigDecimal("kitqty");
                BigDecimal parentQty = row.getBigDecimal("parentqty");
                // 避免被零除错误
                BigDecimal qtyRate = BigDecimal.ZERO;
                // A zero parent quantity gives rate 0, so that child needs nothing, but its
                // outbound data must still exist.
                if(parentQty.compareTo(BigDecimal.ZERO)!=0) {
                    // Example: kitqty 6 and parentqty 4 give 1.5000000000, kept to ten decimal
                    // places with half-up rounding.
                    qtyRate = kitQty.divide(parentQty,10,RoundingMode.HALF_UP);
                }
                this.childRateMap.put(entryId, qtyRate);
            }
        }
    }

}
