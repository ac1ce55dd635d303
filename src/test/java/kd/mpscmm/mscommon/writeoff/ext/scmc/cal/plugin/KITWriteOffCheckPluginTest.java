/*
 * Sets up the sale write-off type once, with a material match condition and a record mapping that
 * copies the out bill's kit type, parent entry and base quantity. Each test builds a sales order
 * that defines a kit ratio, plus an out bill with one parent row and two child rows, and then
 * audits it. A complete kit yields one record for the parent row; an incomplete one throws and
 * leaves no record.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;

/**
 * 套件销售核销：销售出库单的套件父项行与应收单核销前，按订单的组合比例校验出库子项是否齐套
 */
class KITWriteOffCheckPluginTest {

    private static final String RECORD = "ar_salwfrecord";

    private static final String OP = "audit_kit";

    @BeforeAll
    static void saveType() {
        // The out bill is keyed by unverified base quantity and the receivable by unverified
        // quantity. They match where out bill material equals receivable material.
        ScmcTestData.saveType(WriteOffTypeIdConst.HXLB_SALE, 1363793946622297090L, RECORD, OP,
            new String[][] {{"im_saloutbill", "billentry.unverifybaseqty"}, {"ar_finarbill", "detailentry.e_unverifyqty"}},
            new String[] {"billentry.material", "detailentry.e_material"});
        // 记录表头取出库单套件类型、父项分录、核销基本数量；应收单不映射字段
        ScmcTestData.mapping(WriteOffTypeIdConst.HXLB_SALE, 0, RECORD, "producttype", "billentry.kitproducttype",
            "pid", "billentry.pid", "verifybaseqty", "billentry.unverifybaseqty");
        // Index 1 is the receivable entry; a mapping with no fields is still created for it.
        ScmcTestData.mapping(WriteOffTypeIdConst.HXLB_SALE, 1, RECORD);
    }

    /** 订单：每套子项 1 为 2 个、子项 2 为 3 个；出库单：3 套父项，子项 1 为 6 个、子项 2 为 child2Qty 个 */
    private static DynamicObject kitOutBill(int child2Qty) {
        // Row 0 is the kit parent; rows 1 and 2 are children needing 2 and 3 units per parent.
        DynamicObject order = bill("sm_salorder", new Object[] {"producttype", "kitparent"},
            new Object[] {"producttype", "kitchild", "kitqty", 2, "parentqty", 1},
            new Object[] {"producttype", "kitchild", "kitqty", 3, "parentqty", 1});
        // The children point at the parent's entry id through pid, which is read from row 0 by
        // entryId.
        long pid = entryId(order, 0);
        order.getDynamicObjectCollection("billentry").get(1).set("pid", pid);
        order.getDynamicObjectCollection("billentry").get(2).set("pid", pid);
        save(order);

        DynamicObject kit = save(basedata("bd_material", "name", "KIT"));
        // The receivable carries the kit material with 3 unverified, matching the 3 parent sets.
        bill("ar_finarbill", new Object[] {"e_material", kit, "e_unverifyqty", 3});
        // Only the parent row has the kit material, so only it can match the receivable. Each
        // child refers back to its order row through mainbillentryid.
        DynamicObject out = bill("im_saloutbill",
            new Object[] {"material", kit, "kitproducttype", "kitparent", "pid", pid, "unverifyqty", 3, "unverifybaseqty", 3},
            new Object[] {"kitproducttype", "kitchild", "pid", pid, "mainbillentryid", entryId(order, 1), "unverifyqty", 6,
                "unverifybaseqty", 6},
            new Object[] {"kitproducttype", "kitchild", "pid", pid, "mainbillentryid", entryId(order, 2), "unverifyqty", child2Qty,
                "unverifybaseqty", child2Qty});
        out.set("org", ScmcTestData.wfOrg());
        return save(out);
    }

    @Test
    void completeKitIsWrittenOffAndAnIncompleteOneIsRefused() {
        // 9 = 3 sets × 3 per set, so child 2 is complete; child 1 has 6 = 3 × 2.
        DynamicObject complete = kitOutBill(9);
        writeOff(complete, OP);
        DynamicObjectCollection records = QueryServiceHelper.query(RECORD, "producttype,verifybaseqty",
            new QFilter("billid", "=", complete.getPkValue()).toArray());
        // A single record for the parent row with base quantity 3; the child rows produce none.
        assertEquals(1, records.size());
        assertEquals("kitparent", records.get(0).getString("producttype"));
        assertEquals(0, new BigDecimal(3).compareTo(records.get(0).getBigDecimal("verifybaseqty")));

        // 8 is one short of 3 × 3, so the check refuses the write-off.
        DynamicObject incomplete = kitOutBill(8);
        KDBizException e = assertThrows(KDBizException.class, () -> writeOff(incomplete, OP));
        assertEquals("套件销售核销不满足齐套条件，核销失败", e.getMessage());
        // The refused check leaves no record for the incomplete out bill.
        assertEquals(0, QueryServiceHelper.query(RECORD, "id", new QFilter("billid", "=", incomplete.getPkValue()).toArray()).size());
    }
}
