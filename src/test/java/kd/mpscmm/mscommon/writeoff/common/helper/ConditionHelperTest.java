/*
 * Checks ConditionHelper on one saved condition: billstatus C or B, and billno starting with a
 * prefix. The condition is turned into QFilters for a database query and into an expression
 * checked against in-memory bills, and both forms must pick the same bill. Of the three bills
 * saved, only the one with status C and the prefix matches. Status A fails the status part, and
 * the "X" prefix fails the billno part. Removing the closing bracket must make the filter
 * conversion throw.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ConditionHelperTest {

    private static final String BILL = "mstest_botpsrc";

    /** (billstatus = C 或 B) 且 billno 以前缀开头 */
    private static final String CONDITION = "{\"expression\":\"\",\"filterCondition\":{\"filterRow\":["
            + "{\"leftBracket\":\"(\",\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":[{\"value\":\"C\"}],\"logic\":\"1\"},"
            + "{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":[{\"value\":\"B\"}],\"rightBracket\":\")\",\"logic\":\"0\"},"
            + "{\"fieldName\":\"billno\",\"compareType\":\"llike\",\"value\":[{\"value\":\"%s\"}]}]}}";

    @Test
    void savedConditionSelectsAndMatchesTheSameBills() {
        // A nanoTime prefix keeps bills saved by earlier runs out of the result.
        String prefix = "COND" + System.nanoTime();
        DynamicObject audited = bill(prefix + "-1", "C");
        DynamicObject saved = bill(prefix + "-2", "A");
        // Status B passes the status part, but a billno starting with "X" does not start with the
        // prefix.
        bill("X" + prefix, "B");

        CRCondition condition = ConditionHelper.parseCondtion(String.format(CONDITION, prefix));
        // The query returns primary keys only, so the result is compared with the audited bill's
        // id in a singleton list.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(BILL,
                ConditionHelper.getQFiltersFromConditon(BILL, condition).toArray(), null, -1);
        assertEquals(Collections.singletonList(audited.getLong("id")), ids);

        BOSExpression expression = ConditionHelper.getExpressionFromCondtion(BILL, condition);
        MainEntityType type = EntityMetadataCache.getDataEntityType(BILL);
        // The expression form is checked against the in-memory objects and must agree with the
        // query result: true for status C, false for status A.
        assertTrue(ConditionHelper.checkHighCondition(expression.getExpr(), audited, type));
        assertFalse(ConditionHelper.checkHighCondition(expression.getExpr(), saved, type));
    }

    @Test
    void unbalancedBracketsAreRejected() {
        // Deleting the rightBracket entry leaves the "(" on the first row unmatched.
        CRCondition condition = ConditionHelper.parseCondtion(String.format(CONDITION, "P").replace("\"rightBracket\":\")\",", ""));
        assertThrows(KDException.class, () -> ConditionHelper.getQFiltersFromConditon(BILL, condition));
    }

    private static DynamicObject bill(String billNo, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
