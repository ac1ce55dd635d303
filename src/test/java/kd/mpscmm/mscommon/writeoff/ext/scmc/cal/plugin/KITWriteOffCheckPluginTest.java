package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class KITWriteOffCheckPluginTest {

    private long parentId;

    /** 订单：父项行 + 两个子项行（每套 2 个、3 个）；出库：子项 1 分两行 4+2，子项 2 一行 8，另有未审核单 */
    private void prepare(String child2Qty) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billstatus", "C");
        DynamicObject parent = order.getDynamicObjectCollection("billentry").addNew();
        parent.set("producttype", "kitparent");
        SaveServiceHelper.save(new DynamicObject[] {order});
        parentId = (Long) parent.getPkValue();
        long child1 = addChild(order, "2");
        long child2 = addChild(order, "3");

        saveOut("C", new long[] {child1, child1, child2}, new String[] {"4", "2", child2Qty});
        saveOut("A", new long[] {child2}, new String[] {"100"});
    }

    private long addChild(DynamicObject order, String kitQty) {
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("producttype", "kitchild");
        row.set("pid", parentId);
        row.set("kitqty", new BigDecimal(kitQty));
        row.set("parentqty", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {order});
        return (Long) row.getPkValue();
    }

    private void saveOut(String status, long[] orderEntryIds, String[] qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        bill.set("billstatus", status);
        for (int i = 0; i < qtys.length; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("kitproducttype", "kitchild");
            row.set("pid", parentId);
            row.set("mainbillentryid", orderEntryIds[i]);
            row.set("unverifyqty", new BigDecimal(qtys[i]));
            row.set("unverifybaseqty", new BigDecimal(qtys[i]));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private DynamicObject record(String verifyBaseQty) {
        DynamicObjectType type = new DynamicObjectType("msmod_kitrecord");
        type.registerSimpleProperty(new DynamicSimpleProperty("producttype", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("pid", Long.class, 0L));
        type.registerSimpleProperty(new DynamicSimpleProperty("verifybaseqty", BigDecimal.class, BigDecimal.ZERO));
        DynamicObject record = new DynamicObject(type);
        record.set("producttype", "kitparent");
        record.set("pid", parentId);
        record.set("verifybaseqty", new BigDecimal(verifyBaseQty));
        return record;
    }

    @Test
    void childRowsOfAuditedBillsSummedPerOrderEntryCoverTheKit() {
        prepare("9");
        assertTrue(new KITWriteOffCheckPlugin().check(record("3")));
    }

    @Test
    void shortChildQuantityFailsTheKit() {
        prepare("8");
        assertThrows(KDBizException.class, () -> new KITWriteOffCheckPlugin().check(record("3")));
    }
}
