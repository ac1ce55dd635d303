/*
 * Pushes a saved source bill to the target entity through BotpPushHelper and checks the links from
 * both ends with BOTPHelper. The source has two rows, quantity 2 and 3 at price 5, so the second
 * target row's amount should be 3 × 5 = 15. The target is saved before the link queries so that it
 * and its rows have ids to look up.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;

class BotpPushHelperTest {

    private static final String SRC = "mstest_botpsrc";

    private static final String TGT = "mstest_botptgt";

    @Test
    void pushedTargetBillLinksUpToItsSourceBill() {
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject(SRC);
        // nanoTime keeps the billno unique across runs against the same database.
        src.set("billno", "S-" + System.nanoTime());
        src.set("billstatus", "C");
        for (String qty : new String[] {"2", "3"}) {
            DynamicObject row = src.getDynamicObjectCollection("billentry").addNew();
            row.set("qty", new BigDecimal(qty));
            row.set("price", new BigDecimal("5"));
        }
        SaveServiceHelper.save(new DynamicObject[] {src});

        // One source bill is expected to produce exactly one target bill.
        List<DynamicObject> targets = BotpPushHelper.botpGenetateTargetBill(src, TGT);
        assertEquals(1, targets.size());
        DynamicObject tgt = targets.get(0);
        DynamicObjectCollection rows = tgt.getDynamicObjectCollection("detailentry");
        assertEquals(0, new BigDecimal("15").compareTo(rows.get(1).getBigDecimal("amount")));
        // Must come before the link queries, because they look up by the saved target id and row
        // id.
        SaveServiceHelper.save(new DynamicObject[] {tgt});

        Map<Long, List<Long>> up = BOTPHelper.loadNearUpBillIds(TGT, SRC, new Long[] {tgt.getLong("id")});
        // The upstream lookup returns the source id once per linked target row, giving two copies
        // for the two rows.
        assertEquals(Collections.nCopies(2, src.getLong("id")), up.get(tgt.getLong("id")));
        Long srcRow = src.getDynamicObjectCollection("billentry").get(0).getLong("id");
        // Downstream, the first source row is expected to map only to the first target row.
        Map<Long, Set<Long>> down = BOTPHelper.loadTargetRowIdsMap(SRC, "billentry", new Long[] {srcRow}, TGT);
        assertEquals(Collections.singleton(rows.get(0).getLong("id")), down.get(srcRow));
    }
}
