/*
 * Reuses the three-bill test's units and type builder to set up the manufacturer export refund
 * type. Here the declaration is keyed by a dynamic qty field, and its record unit is its first
 * legal unit. One test audits a declaration against a VAT invoice and checks the record quantity
 * and the written-back remainder. The other calls the check plugin directly on an unsaved record
 * that points at a nonexistent declaration.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import static kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffTest.EXPORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/**
 * 出口退税（生产企业）：报关单按法定第一单位与发票换算核销并反写未核销数量；记录关联的报关单已删除时校验报错
 */
class CktsScqyWriteOffTest {

    private static final String RECORD = "mstest_cktsrecord";

    @BeforeAll
    static void saveType() {
        // Shared unit setup; it does nothing if the three-bill test class already ran it.
        CktsThreeBillWriteOffTest.units();
        // The declaration's record unit comes from its first unit, kilograms, and the two bills
        // match on goods name.
        long[] aliases = CktsThreeBillWriteOffTest.saveType(WriteOffTypeIdConst.HXLB_SCQY, 1510001457817073700L, RECORD, "scqy_wf",
            new Object[][] {{EXPORT, 1510001457817073664L, "qty", "entry.unit", "entryentity.firstunit"},
                {"sim_vatinvoice", 1510001457817073665L, "qty"}},
            new String[] {"entryentity.goodsname", "items.goodsname"});
        CktsThreeBillWriteOffTest.writeBack(WriteOffTypeIdConst.HXLB_SCQY, aliases[0]);
    }

    @Test
    void declarationIsWrittenOffByTheInvoiceInItsFirstUnit() {
        // A unique goods name keeps bills from other tests or runs from matching.
        String goods = "S" + System.nanoTime();
        DynamicObject export = CktsThreeBillWriteOffTest.export(goods, "1");
        DynamicObject invoice = CktsThreeBillWriteOffTest.invoice("sim_vatinvoice", goods, 2);

        // Starts from the declaration only; the invoice is reached through the goods name
        // condition.
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(export.getPkValue()), EXPORT, "scqy_wf");

        DynamicObject record = QueryServiceHelper.queryOne(RECORD, "entry.qty as qty",
            new QFilter("entry.billid", "=", invoice.getPkValue()).toArray());
        assertEquals(0, new BigDecimal(2).compareTo(record.getBigDecimal("qty")));
        // The invoice's 2 tonnes are 2000 kg, leaving 3000 - 2000 = 1000 unwritten on the
        // declaration.
        assertEquals(0, new BigDecimal(1000).compareTo(CktsThreeBillWriteOffTest.unwrittenQty(export)));
    }

    @Test
    void recordOfADeletedDeclarationEntryIsRejected() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("billtype", EXPORT);
        // The test expects these nanoTime values to match no saved declaration's bill or entry id.
        row.set("billid", System.nanoTime());
        row.set("billentryid", System.nanoTime());

        // The expected message embeds the record row's bill id.
        KDBizException e = assertThrows(KDBizException.class, () -> new CktsScqyWriteOffCheckPlugin().checkWithoutException(record));
        assertEquals("报关单数据id:" + row.getLong("billid") + "已不存在", e.getMessage());
    }
}
