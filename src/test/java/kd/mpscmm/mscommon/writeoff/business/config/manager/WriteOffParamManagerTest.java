/*
 * Checks that WriteOffParamManager.create reads t_im_invdbparam when it is built. The stored
 * values are still returned after the rows are deleted, and keys without a row fall back to the
 * manager's own values.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class WriteOffParamManagerTest {

    @Test
    void readsStoredParamsAndDefaultsForAbsentKeys() {
        DBRoute scm = new DBRoute("scm");
        DB.execute(scm, "delete from t_im_invdbparam");
        DB.execute(scm, "insert into t_im_invdbparam (fid, forgid, fkey, fvalue) values (1, 100, 'wf_maxhandbillsize', '200'),"
            + " (2, 100, 'wf_islogkdtxparam', '1'), (3, 100, 'wf_iswriteoffshare', '0'), (4, 100, 'wf_other', '7')");

        WriteOffParamManager manager = WriteOffParamManager.create();
        // Clearing the table right after create shows the values were loaded once at creation and
        // are not read again on each getter call.
        DB.execute(scm, "delete from t_im_invdbparam");

        assertEquals(200, manager.getMaxHandleBillSize());
        assertTrue(manager.isLogKdtxParam());
        assertFalse(manager.isWriteOffShare());
        // There is no row for this key or for the strict-validate key, so 10000 and true come from
        // the manager itself.
        assertEquals(10000, manager.getMaxQuerySize());
        assertTrue(manager.isStrictValidate());
    }
}
