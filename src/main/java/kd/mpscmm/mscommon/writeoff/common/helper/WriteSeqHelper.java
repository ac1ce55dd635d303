package kd.mpscmm.mscommon.writeoff.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销流水号与核销记录编号
 */
public class WriteSeqHelper {

    /** 记录实体#日期 → 当日已用的最大编号 **/
    private static final Map<String, AtomicLong> RECORD_SEQS = new ConcurrentHashMap<>(16);

    private WriteSeqHelper() {
    }

    /**
     * 新的核销流水号（数字），一次核销或反核销的记录与日志共用
     */
    public static String getSeq() {
        return String.valueOf(DB.genLongId("t_msmod_wfseq"));
    }

    /**
     * 核销记录编号：日期（yyyyMMdd）加当日六位序号，序号接续该记录实体当日已有的最大编号
     *
     * @param recordBillType 核销记录实体
     */
    public static String getSeq(String recordBillType) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        AtomicLong seq = RECORD_SEQS.computeIfAbsent(recordBillType + "#" + day, key -> new AtomicLong(maxSeq(recordBillType, day)));
        return day + String.format("%06d", seq.incrementAndGet());
    }

    private static long maxSeq(String recordBillType, String day) {
        long max = 0L;
        QFilter filter = new QFilter("wfnumber", "like", day + "%");
        for (DynamicObject record : QueryServiceHelper.query(recordBillType, "wfnumber", filter.toArray())) {
            String number = record.getString("wfnumber");
            if (number != null && number.length() == day.length() + 6 && number.substring(day.length()).matches("\\d{6}")) {
                max = Math.max(max, Long.parseLong(number.substring(day.length())));
            }
        }
        return max;
    }
}
