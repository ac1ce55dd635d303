/*
 * Runs a whole-bill outsourcing write-off in which an inbound bill is written off against pick
 * rows, with component usage ratios converting the inbound quantity into a quantity per material.
 * saveType registers the preset type with three bills matched on mainbillentryid. writeOffSample
 * builds two materials using 2 and 3 per product, an inbound bill of 10 and pick rows of 10 A and
 * 12 B. It then triggers audit_omout and sums the recorded quantities per entry row. The inbound
 * bill's completewriteoff flag switches between ratio-limited and whole write-off.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/**
 * 委外整单核销：入库数量按委外订单组件清单的用料比例折算各物料的核销数量
 */
class MateralWriteOffStrategyTest {

    private static final String RECORD = "mstest_wfudrecord";

    private static final String IN = "im_mdc_ominbill";

    @BeforeAll
    static void saveType() {
        // The inbound bill is the initiator, and the pick and feed orders are match bills. Each
        // match bill joins the initiator when its mainbillentryid equals the initiator's.
        ScmcTestData.saveType(WriteOffTypeIdConst.HXLB_OM_OUT, 1371003297329315841L, RECORD, "audit_omout",
            new String[][] {{IN, "billentry.baseqty"}, {"im_mdc_omproorder", "billentry.baseqty"},
                {"im_mdc_omfeedorder", "billentry.baseqty"}},
            new String[] {"billentry.mainbillentryid", "billentry.mainbillentryid"});
    }

    @Test
    void inBillIsWrittenOffByTheScarcestMaterialAndEachMaterialByItsRatio() {
        // 每生产 1 件用 A 2 个、B 3 个：领 A 10 个够 5 件，领 B 12 个只够 4 件
        assertEquals(Arrays.asList("4", "8", "12"), writeOffSample(false));
    }

    @Test
    void completedInBillWritesOffEveryPickedMaterialWhole() {
        // Completed: the inbound row is written off at its full 10, and each pick row whole at 10
        // and 12.
        assertEquals(Arrays.asList("10", "10", "12"), writeOffSample(true));
    }

    /**
     * 入库 10 件，领 A 10 个、B 12 个；返回入库行、A 行、B 行的核销数量
     */
    private static List<String> writeOffSample(boolean complete) {
        // A fresh order entry id ties the components, inbound row and pick rows of this call
        // together, so one test's components never reach the other's bills.
        long orderEntryId = System.nanoTime();
        DynamicObject a = material(), b = material();
        component(orderEntryId, a, "2");
        component(orderEntryId, b, "3");
        DynamicObject unit = basedata("bd_measureunits", "precision", 2);
        unit.set("precisionaccount", "1");
        save(unit);
        DynamicObject in = bill(IN, new Object[] {"mainbillentryid", orderEntryId, "baseunit", unit, "baseqty", 10,
            "completewriteoff", complete});
        DynamicObject pick = bill("im_mdc_omproorder",
            new Object[] {"mainbillentryid", orderEntryId, "material", a, "baseunit", unit, "baseqty", 10},
            new Object[] {"mainbillentryid", orderEntryId, "material", b, "baseunit", unit, "baseqty", 12});

        writeOff(in, "audit_omout");

        Map<Long, BigDecimal> qty = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(RECORD, "entry.billentryid as eid,entry.qty as qty",
            new QFilter("entry.billid", "in", new Object[] {in.getPkValue(), pick.getPkValue()}).toArray())) {
            // One bill row can appear in several record entries, so merge sums them per entry id.
            qty.merge(row.getLong("eid"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        List<String> result = new ArrayList<>(3);
        for (long entryId : new long[] {entryId(in, 0), entryId(pick, 0), entryId(pick, 1)}) {
            // null marks a row with no record. stripTrailingZeros makes 8.00 read as 8.
            result.add(qty.get(entryId) == null ? null : qty.get(entryId).stripTrailingZeros().toPlainString());
        }
        return result;
    }

    private static DynamicObject material() {
        DynamicObject material = save(basedata("bd_material", "name", "M"));
        // masterid can only point to the material's own id after the first save has assigned it,
        // hence the second save. Component rows find the material through this id.
        material.set("masterid", material.getPkValue());
        return save(material);
    }

    private static void component(long orderEntryId, DynamicObject material, String useQty) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("im_mdc_omcomplist");
        row.set("orderentryid", orderEntryId);
        row.set("materialmasterid", material.getPkValue());
        row.set("useqty", new BigDecimal(useQty));
        // With prodqty 1, useqty is the usage per single product.
        row.set("prodqty", BigDecimal.ONE);
        save(row);
    }
}
