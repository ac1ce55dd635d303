/*
 * Tests BOTPHelper.push from the test source entity to the test target entity. source saves an
 * audited source bill with one row per given quantity, each at price 1. A push takes the source
 * ids plus a map from source row id to a quantity string that replaces that row's quantity. Rows
 * with quantity 0 are expected to be filtered out by the conversion rule, and a bill left with no
 * row makes the push throw KDBizException.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BOTPHelperTest {

    private static final String SRC = "mstest_botpsrc";

    private static final String TGT = "mstest_botptgt";

    @Test
    void pushParameterOverridesTheRowQtyAndRuleFilterDropsRows() {
        DynamicObject src = source("2", "3", "0");
        String secondRow = src.getDynamicObjectCollection("billentry").get(1).getString("id");

        // Row two's quantity 3 is overridden to 1.5. Source rows 2, 3 and 0 then give two target
        // rows with quantities 2 and 1.5, so the zero row has been dropped.
        List<DynamicObject> targets = BOTPHelper.push(SRC, TGT, null, Collections.singletonList(src.getLong("id")),
                Collections.singletonMap(secondRow, "1.5"));
        DynamicObjectCollection rows = targets.get(0).getDynamicObjectCollection("detailentry");
        assertEquals(2, rows.size());
        // compareTo ignores scale, so 2 and 2.00 count as equal where equals would not.
        assertEquals(0, new BigDecimal("2").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("1.5").compareTo(rows.get(1).getBigDecimal("qty")));
    }

    @Test
    void sourceBillWithNoRowPassingTheRuleFailsThePush() {
        DynamicObject src = source("0");
        assertThrows(KDBizException.class,
                () -> BOTPHelper.push(SRC, TGT, null, Collections.singletonList(src.getLong("id")), Collections.emptyMap()));
    }

    private static DynamicObject source(String... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(SRC);
        // nanoTime keeps bill numbers distinct between calls.
        bill.set("billno", "S-" + System.nanoTime());
        bill.set("billstatus", "C");
        for (String qty : qtys) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
            entry.set("qty", new BigDecimal(qty));
            entry.set("price", BigDecimal.ONE);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
