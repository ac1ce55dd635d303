/*
 * Issues two kinds of numbers. getSeq() returns a newly generated long id as a plain serial.
 * getSeq(type) hands out dated record numbers by reading and increasing a per-entity, per-day
 * counter row while holding a distributed lock. When no counter row exists yet for that entity and
 * day, the counter starts from the largest matching number already stored in the record entity.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 核销流水号与核销记录编号
 */
public class WriteSeqHelper {

    private static final DBRoute ROUTE = DBRoute.of("scm");

    /**
     * Longest wait, ten seconds, for the per-entity, per-day distributed lock.
     */
    private static final long WAIT_MILLIS = 10000L;

    private WriteSeqHelper() {
    }

    /**
     * 新的核销流水号（数字），一次核销或反核销的记录与日志共用
     */
    public static String getSeq() {
        return String.valueOf(DB.genLongId("t_msmod_wfseq"));
    }

    /**
     * 核销记录编号：日期（yyyyMMdd）加当日六位序号，序号接续该记录实体当日已有的最大编号。
     * 当日已发出的序号（记录实体#日期）存于 t_msmod_wfnumseq，各节点在分布式锁内取号并立即提交
     *
     * @param recordBillType 核销记录实体
     */
    public static String getSeq(String recordBillType) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String key = recordBillType + "#" + day;
        // The lock name holds both entity and day, so only callers numbering the same entity on
        // the same day wait on each other.
        try (DLock lock = DLock.create("msmod_wfnumseq#" + key); TXHandle tx = TX.notSupported()) {
            // If the lock is not obtained in time, a locked-bill error naming the record entity is
            // thrown.
            if (!lock.tryLock(WAIT_MILLIS)) {
                throw new KDBizException(EngineLang.billLocked(recordBillType));
            }
            Long used;
            try (DataSet ds = DB.queryDataSet(WriteSeqHelper.class.getName(), ROUTE,
                    "select fseq from t_msmod_wfnumseq where fseqkey = ?", new Object[]{key})) {
                used = ds.hasNext() ? ds.next().getLong("fseq") : null;
            }
            // For example, with no counter row and a highest stored suffix of 000041, seq becomes
            // 42, the row is inserted with 42, and the number is the day followed by 000042.
            long seq = (used == null ? maxSeq(recordBillType, day) : used) + 1;
            if (used == null) {
                DB.execute(ROUTE, "insert into t_msmod_wfnumseq (fid, fseqkey, fseq) values (?, ?, ?)",
                        new Object[]{DB.genLongId("t_msmod_wfnumseq"), key, seq});
            } else {
                DB.execute(ROUTE, "update t_msmod_wfnumseq set fseq = ? where fseqkey = ?", new Object[]{seq, key});
            }
            // The sequence is zero-padded to six digits; a value above 999999 makes the number
            // longer than fourteen characters.
            return day + String.format("%06d", seq);
        }
    }

    private static long maxSeq(String recordBillType, String day) {
        long max = 0L;
        QFilter filter = new QFilter("wfnumber", "like", day + "%");
        for (DynamicObject record : QueryServiceHelper.query(recordBillType, "wfnumber", filter.toArray())) {
            String number = record.getString("wfnumber");
            // Only numbers made of the day followed by exactly six digits count, so other values
            // starting with the same day are ignored.
            if (number != null && number.length() == day.length() + 6 && number.substring(day.length()).matches("\\d{6}")) {
                max = Math.max(max, Long.parseLong(number.substring(day.length())));
            }
        }
        return max;
    }
}
