/*
 * Matches export declaration entries against invoices by quantity for the HXLB_SCQY write-off
 * type. execute either writes one record per wfRecordGroup in whole mode, or runs executeByUnit,
 * which takes declarations one at a time, pulls invoices until their quantity converted into the
 * declaration's unit covers it, splits the last invoice when it overshoots, and builds a two-queue
 * record. addRecord keeps a record only when the check plugins pass; requeue puts unused invoices
 * back at the front of the invoice queue. Declarations set aside or left over rejoin the export
 * queue only after the loop ends.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @description 出口退税核销（生产企业）-出口申报明细（报关单）与发票按数量核销，用于退税确认。
 * 整单核销时按记录分组直接生成核销记录；否则逐条报关单分录，按发票单位与报关单单位的换算关系取发票数量，
 * 核销数量取两者较小值，超出部分拆分留待后续核销；每条核销记录经检查插件校验通过才保留。
 */
public class CktsScqyWriteOffStrategy extends AbstractWriteOffStrategy {

    private static final Log logger = LogFactory.getLog(CktsScqyWriteOffStrategy.class);

    /**
     * Caps executeByUnit at 300 records per call; when the cap is hit, remaining data simply stays
     * in the queues.
     */
    private static final int LIMIT_COUNT = 300;

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SCQY);
    }

    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
        // Groups run one after another; an exception from one group (no data, no unit conversion)
        // stops all later groups.
        for (WriteOffQueueGroup queue : queueGroups) {
            this.execute(schemeContextConfig, queue.getCandidateQueues());
        }
    }

    @Override
    public void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        // isCompleted is true with fewer than two queues or any empty queue, and that case is
        // reported as an error rather than silently doing nothing.
        if (this.isCompleted(candidateQueues)) {
            throw new KDBizException(ResManager.loadKDString("没有可以核销的数据。", "CktsScqyWriteOffStrategy_0",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        // Whole mode skips unit conversion and splitting entirely and returns after writing the
        // grouped records.
        if (isWhole(schemeContextConfig, candidateQueues)) {
            for (List<IWriteOffQueue> queues : this.wfRecordGroup(schemeContextConfig, candidateQueues)) {
                addRecord(schemeContextConfig, queues);
            }
            return;
        }
        int count = executeByUnit(schemeContextConfig, candidateQueues);
        logger.info("logflag:出口退税核销（生产企业）生成核销记录{}条", count);
        // Zero covers both no invoice converting to any declaration unit and every built record
        // failing its checks; both raise this same message.
        if (count == 0) {
            throw new KDBizException(ResManager.loadKDString("核销失败，没有合适的单位换算关系。",
                    "CktsScqyWriteOffStrategy_1", "mpscmm-mscommon-writeoff", new Object[0]));
        }
    }

    /**
     * 逐条报关单分录按单位换算关系匹配发票数量
     *
     * @return 生成的核销记录数
     */
    private int executeByUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        int exportIndex = getExportIndex(candidateQueues);
        // Exactly two queues are assumed; whichever is not the declaration queue is the invoice
        // queue.
        int invoiceIndex = exportIndex == 0 ? 1 : 0;
        IWriteOffQueue exportQueue = candidateQueues.get(exportIndex);
        IWriteOffQueue invoiceQueue = candidateQueues.get(invoiceIndex);
        // The unit column is a dotted path and only its last segment is the field key on the
        // declaration object, e.g. a path a.b.unit yields unit.
        String[] unitCol = TaxcWriteOffUtil.getSourceUnitColByTypeId(getTypeConfig().getId()).split("\\.");
        String exportUnitCol = unitCol[unitCol.length - 1];

        int count = 0;
        List<WriteOffObjectBase> exportRest = new ArrayList<>(16);
        // Stops when either queue runs dry or the record cap is reached.
        while (!exportQueue.isEmpty() && !invoiceQueue.isEmpty() && count < LIMIT_COUNT) {
            WriteOffObjectBase export = exportQueue.poll();
            BigDecimal exportNumber = WriteOffObjectManager.getLogicWriteOffNumber(export);
            // Declarations with nothing left to write off are parked and returned to the queue
            // after the loop.
            if (exportNumber.compareTo(BigDecimal.ZERO) <= 0) {
                exportRest.add(export);
                continue;
            }
            Long unitId = (Long) export.getValue(exportUnitCol);
            String unitName = (String) export.getValue(exportUnitCol + ".name");

            // 按报关单单位换算后的发票数量取数，至报关单数量为止
            IWriteOffQueue invoicePick = new WriteOffObjectQueue();
            List<WriteOffObjectBase> invoiceRest = new ArrayList<>(16);
            BigDecimal sum = BigDecimal.ZERO;
            // Keeps taking invoices until their converted quantity reaches the declaration
            // quantity.
            while (!invoiceQueue.isEmpty() && sum.compareTo(exportNumber) < 0) {
                WriteOffObjectBase invoice = invoiceQueue.poll();
                // The rate converts one invoice unit into the declaration unit; null means no
                // conversion is known, and such invoices are parked for the next declaration
                // instead of used.
                BigDecimal rate = TaxcWriteOffUtil.getUnitRateFromCache((String) invoice.getValue("unit"), unitName, unitId);
                BigDecimal original = WriteOffObjectManager.getLogicWriteOffNumber(invoice);
                if (rate == null || original.signum() <= 0) {
                    invoiceRest.add(invoice);
                    continue;
                }
                // lack is the declaration quantity still uncovered, in declaration units.
                BigDecimal lack = exportNumber.subtract(sum);
                // Example: declaration 100, sum 60, invoice 50 at rate 1 converts to 50, more than
                // lack 40, so the invoice is split: plan 40 goes into the record and 10 stays on
                // the invoice.
                if (original.multiply(rate).compareTo(lack) > 0) {
                    // 部分核销：拆出需要的数量，剩余留在队列
                    BigDecimal plan = lack.divide(rate, 10, RoundingMode.HALF_UP);
                    WriteOffObjectBase part = invoice.clone();
                    WriteOffObjectManager.setLogicWriteOffNumber(part, plan);
                    WriteOffObjectManager.setLogicWriteOffNumberNotAss(invoice, original.subtract(plan), part.getWriteOffValues());
                    invoicePick.add(part);
                    // Inserted at index 0 so the partly used invoice is the first offered to the
                    // next declaration.
                    invoiceRest.add(0, invoice);
                    // Setting sum to the declaration quantity ends the inner loop.
                    sum = exportNumber;
                } else {
                    // Marked complete when used up; the flag is reset below if the record fails
                    // its checks.
                    invoice.setWfComplete(true);
                    invoicePick.add(invoice);
                    sum = sum.add(original.multiply(rate));
                }
            }
            // Nothing picked: the declaration waits, and every examined invoice goes back in its
            // original order.
            if (invoicePick.isEmpty()) {
                // 没有可换算单位的发票
                exportRest.add(export);
                requeue(invoiceQueue, invoiceRest);
                continue;
            }
            IWriteOffQueue single = new WriteOffObjectQueue();
            single.add(export);
            // The declaration sits alone in its own queue so that only the covered quantity, the
            // smaller of sum and exportNumber, is polled into the record; e.g. invoices covering
            // 70 of 100 leave 30 in single.
            IWriteOffQueue exportPick = single.pollQueue(false, sum.min(exportNumber));

            // Two null slots let each pick be placed at the same index as its source queue in
            // candidateQueues.
            List<IWriteOffQueue> queues = new ArrayList<>(2);
            queues.add(null);
            queues.add(null);
            queues.set(exportIndex, exportPick);
            queues.set(invoiceIndex, invoicePick);
            if (addRecord(schemeContextConfig, queues)) {
                count++;
                // Any uncovered declaration quantity is parked, so it is not retried until a later
                // call.
                exportRest.addAll(single.peekAll());
            } else {
                // 校验未通过：报关单本次不核销，发票放回队列
                exportRest.addAll(exportPick.peekAll());
                exportRest.addAll(single.peekAll());
                for (WriteOffObjectBase invoice : invoicePick.peekAll()) {
                    invoice.setWfComplete(false);
                    invoiceRest.add(invoice);
                }
            }
            // Runs on every pass that picked something, so parked and split invoices lead the
            // queue for the next declaration.
            requeue(invoiceQueue, invoiceRest);
        }
        // Parked declarations are appended after any declarations still waiting in the queue.
        exportQueue.addAll(exportRest);
        return count;
    }

    /**
     * 生成核销记录，检查插件校验通过时记入本次核销
     */
    private boolean addRecord(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> queues) {
        // The record is built first; when the check fails it is dropped by not being added to the
        // snapshot holder.
        WriteOffRecordMapper recordBill = this.writeOffRecord(queues, null, schemeContextConfig);
        if (!WfPluginExtFactory.checkWithoutException(recordBill.getRecordBill(), getTypeConfig())) {
            return false;
        }
        // The record type comes from WF_MODEL_MAP by wfMode; a mode missing from the map sets
        // null.
        recordBill.getRecordBill().set("type", TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
        this.getSnapShootHolder().addRecordBill(recordBill);
        return true;
    }

    /**
     * 未用完的发票排在队列前面
     */
    private static void requeue(IWriteOffQueue queue, List<WriteOffObjectBase> first) {
        // The resulting order is the given objects first, then the objects already in the queue.
        List<WriteOffObjectBase> all = new ArrayList<>(first);
        all.addAll(queue.peekAll());
        queue.peekAll().clear();
        queue.addAll(all);
    }

    /**
     * Picks the queue whose head belongs to an export declaration bill config, falling back to
     * index 0 when none does; execute has already ruled out empty queues, so peek returns an
     * object here.
     */
    private int getExportIndex(List<IWriteOffQueue> candidateQueues) {
        for (int i = 0; i < candidateQueues.size(); i++) {
            WriteOffObjectBase peek = candidateQueues.get(i).peek();
            Long billConfigId = (Long) peek.getWfBillEntity().getPkValue();
            if (TaxcWriteOffUtil.TDM_EXPORT_DECLARATION.equals(getTypeConfig().getBillConfigsById(billConfigId).getBillType())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 手工核销选整单或队列为整单，或方案整单且队列为整单时整单核销；自动核销不整单
     */
    private boolean isWhole(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> queues) {
        // Whole on the queue side when the head object of any queue is flagged whole.
        boolean queueWhole = queues.stream().anyMatch(q -> Boolean.TRUE.equals(q.peek().getWhole()));
        // Mode "2" needs either the manual whole flag or a whole queue; mode "3" is never whole;
        // any other mode needs the scheme whole flag and a whole queue together.
        if ("2".equals(schemeContextConfig.getWfMode())) {
            return schemeContextConfig.isManualWhole() || queueWhole;
        }
        return !"3".equals(schemeContextConfig.getWfMode()) && schemeContextConfig.isWhole() && queueWhole;
    }

    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        return candidateQueues.size() < 2 || candidateQueues.stream().anyMatch(IWriteOffQueue::isEmpty);
    }

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
                                                    List<IWriteOffQueue> candidateQueues) {
        return null;
    }
}
