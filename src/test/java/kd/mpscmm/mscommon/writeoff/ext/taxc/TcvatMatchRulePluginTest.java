/*
 * Checks that the match filter built from a row key ending in an org id resolves that org to the
 * tax-view orgs it delegates to. The test first saves organisation business relations from a fresh
 * org id, and then reads the filter's value list.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TcvatMatchRulePluginTest {

    @Test
    void matchFilterTakesTheTaxOrgsTheOrgDelegatesTo() {
        // A nanoTime-based id keeps this run's relations apart from rows that earlier runs left
        // behind.
        long org = System.nanoTime();
        relation(org, "10", org + 2, "40");
        relation(org, "10", org + 1, "40");
        // This target is reached through view "20" rather than "40", so it is expected to stay out
        // of the result.
        relation(org, "10", org + 3, "20");

        // The org id is passed as the fifth "#"-separated segment of the first argument.
        Object orgs = new TcvatMatchRulePlugin().getMatchFilter("a#b#c#d#" + org, "tpo_tcvat_assist", "entryentity").getValue();
        // The targets are expected in ascending id order (org+1 before org+2), even though they
        // were saved the other way round, and the org itself comes last.
        assertEquals(Arrays.asList(org + 1, org + 2, org), orgs);
    }

    private static void relation(long from, String fromView, long to, String toView) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_org_biz_relation");
        row.set("fromorg_id", from);
        row.set("fromviewtype", fromView);
        row.set("toorg_id", to);
        row.set("toviewtype", toView);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
