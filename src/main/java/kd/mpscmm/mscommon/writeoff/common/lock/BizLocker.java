/*
 * Holds write-off locks as rows of t_msmod_lock tagged with a per-instance session id. doLock
 * checks for conflicting rows of other sessions and then inserts its own, all inside one global
 * distributed lock, so checks and inserts of different lockers do not interleave. close deletes
 * every row of the session, so a locker belongs in try-with-resources. All lock rows are written
 * and deleted outside the caller's transaction.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 核销业务锁：锁定行记录在 t_msmod_lock（独立于核销事务提交），关闭时释放本次锁定的全部行。
 * 同一单据整单锁与行锁互斥，同一行的行锁互斥。
 */
public class BizLocker implements AutoCloseable {

    private static final Log logger = LogFactory.getLog(BizLocker.class);

    private static final DBRoute ROUTE = DBRoute.of("scm");

    /**
     * Longest wait, ten seconds, for the global distributed lock.
     */
    private static final long WAIT_MILLIS = 10000L;

    /**
     * Counts rows of the same entity and bill held by other sessions; rows of this session never
     * conflict, so one locker can add keys again.
     */
    private static final String CONFLICT_SQL = "select count(1) cnt from t_msmod_lock where fsession <> ? and fentity = ? and fbillid = ?";

    private static final String INSERT_SQL = "insert into t_msmod_lock (fid, fentity, fbillid, fobjid, fsession, fcreatetime) "
            + "values (?, ?, ?, ?, ?, ?)";

    /**
     * A new id for each instance, so each locker's rows are found and deleted only by its own
     * session.
     */
    private final String session = String.valueOf(DB.genLongId("t_msmod_lock"));

    private final WriteOffNLogInfo logInfo;

    private BizLocker(WriteOffNLogInfo logInfo) {
        this.logInfo = logInfo;
    }

    /**
     * doLock runs before the instance is returned, so a failed lock throws from create and the
     * caller never receives a locker.
     */
    public static BizLocker create(Set<String> lockKeys, WriteOffNLogInfo logInfo) {
        BizLocker locker = new BizLocker(logInfo);
        locker.doLock(lockKeys);
        return locker;
    }

    /**
     * 追加锁定；任一项已被其他核销锁定时不锁定任何一项并抛出异常
     */
    public void doLock(Set<String> lockKeys) {
        // One lock name for all lockers on every node makes the conflict checks and the inserts
        // below a single step.
        try (DLock dlock = DLock.create("msmod_bizlock")) {
            if (!dlock.tryLock(WAIT_MILLIS)) {
                throw fail(lockKeys.toString());
            }
            try (TXHandle tx = TX.notSupported()) {
                // All keys are checked before any insert, so on a conflict this call writes no
                // rows.
                for (String lockKey : lockKeys) {
                    String[] key = lockKey.split(BizLockUtils.SEPARATOR);
                    if (isLockedByOther(key)) {
                        throw fail(key[0] + BizLockUtils.SEPARATOR + key[1]);
                    }
                }
                Date now = new Date();
                for (String lockKey : lockKeys) {
                    String[] key = lockKey.split(BizLockUtils.SEPARATOR);
                    DB.execute(ROUTE, INSERT_SQL,
                            new Object[]{DB.genLongId("t_msmod_lock"), key[0], key[1], key[2], session, now});
                }
            }
        }
    }

    private boolean isLockedByOther(String[] key) {
        String sql = CONFLICT_SQL;
        Object[] params = {session, key[0], key[1]};
        // 行锁与同一行的行锁及整单锁冲突，整单锁与该单据的任何锁冲突
        if (!BizLockUtils.WHOLE_BILL.equals(key[2])) {
            // For example, key "bill#10#55" conflicts with other sessions' rows for bill 10 whose
            // object is 55 or 0, while "bill#10#0" skips this filter and conflicts with any row of
            // bill 10.
            sql += " and (fobjid = ? or fobjid = ?)";
            params = new Object[]{session, key[0], key[1], key[2], BizLockUtils.WHOLE_BILL};
        }
        try (DataSet ds = DB.queryDataSet(BizLocker.class.getName(), ROUTE, sql, params)) {
            return ds.hasNext() && ds.next().getLong("cnt") > 0;
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw fail(...)"; it also
     * attaches the error to the log info when one is set.
     */
    private KDBizException fail(String bill) {
        KDBizException e = new KDBizException(EngineLang.billLocked(bill));
        if (logInfo != null) {
            logInfo.setErrorMessage(e);
        }
        logger.info("核销业务锁定失败：" + bill);
        return e;
    }

    @Override
    public void close() {
        // The delete runs outside the caller's transaction, so locks are released even when that
        // transaction rolls back.
        try (TXHandle tx = TX.notSupported()) {
            DB.execute(ROUTE, "delete from t_msmod_lock where fsession = ?", new Object[]{session});
        }
    }
}
