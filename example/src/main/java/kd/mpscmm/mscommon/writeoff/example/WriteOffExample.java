package kd.mpscmm.mscommon.writeoff.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;

/**
 * 示例：宿主（平台）的一面。在平台替身上保存示例核销配置与已审核的采购收货单、采购发票，
 * 为收货单的审核操作加入后台核销任务，像调度器一样执行 ReactWriteOffTask，打印核销记录、单据反写后的数量、核销日志与任务状态。
 */
public class WriteOffExample {

    public static void main(String[] args) {
        // Only warnings from the platform loggers are printed, so the tables below stay readable.
        Logger.getLogger("kd").setLevel(Level.WARNING);
        RequestContext context = RequestContext.get();
        WriteOffSample sample = WriteOffSample.create("audit", null);
        DynamicObject matched = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "RCV-001", "M1", 10, "M2", 5);
        // RCV-002 has material M9, which no invoice line carries, so its task finds no match under
        // the material rule and shows up in the log as unmatched.
        DynamicObject unmatched = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "RCV-002", "M9", 4);
        WriteOffSample.saveBill(WriteOffSample.INVOICE, "INV-001", "M1", 10, "M2", 3);
        WriteOffSample.addTask(WriteOffSample.RECEIPT, matched.getPkValue(), "audit");
        WriteOffSample.addTask(WriteOffSample.RECEIPT, unmatched.getPkValue(), "audit");
        // 调度器每次执行取一条待执行任务
        new ReactWriteOffTask().execute(context, new HashMap<>(16));
        // The second run picks up the second pending task, the one for RCV-002.
        new ReactWriteOffTask().execute(context, new HashMap<>(16));

        System.out.println("== 核销记录 " + WriteOffSample.RECORD);
        print(WriteOffSample.RECORD, "wfnumber,entry.seq as seq,entry.billtype as billtype,entry.billno as billno,entry.qty as qty",
                new QFilter("writeofftypeid", "=", sample.typeId));
        for (String bill : new String[]{WriteOffSample.RECEIPT, WriteOffSample.INVOICE}) {
            System.out.println("== 单据 " + bill);
            print(bill, "billno,billentry.material as material,billentry.qty as qty,billentry.verifiedqty as verifiedqty,"
                    + "billentry.unverifyqty as unverifyqty", null);
        }
        System.out.println("== 核销日志 msmod_wf_nlog");
        print("msmod_wf_nlog", "srcbillno,errortype,executeinfo,operate,wfmode", new QFilter("wftype", "=", sample.typeId));
        print("msmod_wf_nlog", "srcbillno,entryentity1.targetbill as targetbill,entryentity1.matchstatus as matchstatus",
                new QFilter("wftype", "=", sample.typeId));
        print("msmod_wf_nlog", "srcbillno,entryentity.taskname as taskname,entryentity.taskstatus as taskstatus",
                new QFilter("wftype", "=", sample.typeId));
        System.out.println("== 后台核销任务 msmod_wf_backwftask");
        print("msmod_wf_backwftask", "billentity,billid,billop,excuetetype", null);
    }

    private static void print(String entity, String fields, QFilter filter) {
        // Drops each "path as " prefix so the keys are the aliases the query returns:
        // "wfnumber,entry.seq as seq" gives keys wfnumber and seq.
        String[] keys = fields.replaceAll("[^,]* as ", "").split(",");
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filter == null ? null : filter.toArray())) {
            if (row.get(keys[keys.length - 1]) == null) {
                // 无分录的单据头不打印分录行
                continue;
            }
            StringBuilder line = new StringBuilder("  ");
            for (String key : keys) {
                Object value = row.get(key);
                // stripTrailingZeros alone would turn 10.00 into 1E+1; toPlainString then prints
                // it as 10.
                line.append(key).append('=').append(value instanceof BigDecimal
                        ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append("  ");
            }
            System.out.println(line);
        }
    }
}
