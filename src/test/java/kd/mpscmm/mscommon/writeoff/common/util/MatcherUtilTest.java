/*
 * Checks that BillFieldInfoManager.buildSelectField adds a masterid select, aliased under the
 * field name, for the material entry field. The org basedata and the qty number field get none.
 * Each assertion reports the select text when it fails.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;

class MatcherUtilTest {

    @Test
    void selectFieldsFetchMasterIdOnlyForBasedataWithMaster() {
        String select = BillFieldInfoManager.buildSelectField("mstest_sdkbill", "billentry",
                Arrays.asList("billno", "org", "billentry.material", "billentry.qty"));

        assertTrue(select.contains("billentry.material.masterid as material.masterid"), select);
        assertFalse(select.contains("org.masterid"), select);
        assertFalse(select.contains("qty.masterid"), select);
    }
}
