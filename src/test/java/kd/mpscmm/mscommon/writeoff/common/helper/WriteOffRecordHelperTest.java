/*
 * Checks that WriteOffRecordHelper lists as record entities the entities that inherit a record
 * template, here an up-down child and a test record. The template itself and an unrelated
 * match-rule entity are not listed, and the child's template type resolves to TEMPLATE_UP_DOWN.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import org.junit.jupiter.api.Test;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

class WriteOffRecordHelperTest {

    @Test
    void recordEntitiesAreThoseInheritingATemplate() {
        Collection<String> records = WriteOffRecordHelper.getAllWFRecordEntity();

        assertTrue(records.contains("msmod_updownwfrecordt_inh"));
        assertTrue(records.contains("mstest_wfrecord"));
        assertFalse(records.contains("msmod_updownwfrecordtpl"));
        assertFalse(records.contains("msmod_matchrule"));
        assertEquals(WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN,
            WriteOffRecordHelper.getWfTemplateTypeByChildEntity("msmod_updownwfrecordt_inh"));
    }
}
