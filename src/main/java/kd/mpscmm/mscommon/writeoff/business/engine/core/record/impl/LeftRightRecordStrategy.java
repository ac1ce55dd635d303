/*
 * Pairs write-off objects from two candidate queues into aligned left and right result queues,
 * then writes one record entry per pair into the record bill. generateRecordEntries picks one of
 * two pairing builders. The last-whole builder pairs heads one-to-one. The other builder splits
 * the larger head so that each pair carries the smaller quantity. Each entry is then filled from
 * both objects: setWriteOffValue maps the write-off fields, and setDefaultValue writes the
 * main-side or assist-side id, number and quantity columns, decided by comparing the object's bill
 * alias with the type's first bill config.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 左右 核销记录生成
 *
 */
public class LeftRightRecordStrategy extends AbstractWriteOffRecordStrategy {

    private static final Log logger = LogFactory.getLog(LeftRightRecordStrategy.class);


    /**
     * The scheme's last-whole flag chooses the pairing builder. The entry count comes from the
     * left result queue, and entry seq starts at 1. With a single input queue, only left objects
     * are written.
     */
    @Override
    protected WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
        List<IWriteOffQueue> writeOffQueues) {

        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper();
        SchemeContextConfig schemeContextConfig = getSchemeContextConfig();
        List<IWriteOffQueue> leftRightQueues = new ArrayList<>();

        //生成左右队列，索引0为左核销队列，索引1为右核销队列
        if (schemeContextConfig.hasExcuteLastWhole()) {
            leftRightQueues = buildLastWholeLeftRightQueues(writeOffQueues);
        } else {
            leftRightQueues = buildLeftRightQueues(writeOffQueues);
        }
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);

        // The size is read once before the loop because each poll shrinks the left queue; reading
        // size() in the loop condition would stop about halfway through.
        int size = leftRightQueues.get(0).size();//按左核销队列的长度逐行生成分录
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entries.addNew();
            entry.set("seq", i + 1);
            WriteOffObjectBase leftWriteOffObject = leftRightQueues.get(0).poll();
            setWriteOffValue(recordMapper, entry, leftWriteOffObject);
            setBillHeadMappingColumns(leftWriteOffObject, recordBill);
            // Only one queue exists when buildLeftRightQueues got a single input queue and
            // returned it unchanged, so no right object is written.
            if (leftRightQueues.size() > 1) {
                WriteOffObjectBase rightWriteOffObject = leftRightQueues.get(1).poll();
                setBillHeadMappingColumns(rightWriteOffObject, recordBill);
                setWriteOffValue(recordMapper, entry, rightWriteOffObject);
                // The right object's defaults are written before the left's, so on any column both
                // of them set, the left object's value is the one that remains.
                setDefaultValue(entry, rightWriteOffObject);

            }
            setDefaultValue(entry, leftWriteOffObject);

        }
        return recordMapper;

    }

    //将单据字段和核销字段的映射关系保存入核销记录结果集中映射中
    private void setWriteOffValue(WriteOffRecordMapper recordMapper, DynamicObject entry,
        WriteOffObjectBase writeOffObject) {
        // A null object, which can come from polling an exhausted side, is skipped, leaving that
        // half of the entry blank.
        if (writeOffObject != null) {
            recordMapper.mapping(writeOffObject, entry);
            super.setEntryColumns(writeOffObject, entry);
        }
    }

    /**
     * Fills the id, number and quantity columns for one side of an entry. An object whose bill
     * alias equals that of the write-off type's first bill config fills the plain columns and is
     * flagged as main. Any other object fills the ass-prefixed columns and is flagged as not main.
     */
    private void setDefaultValue(DynamicObject entry, WriteOffObjectBase writeOffObject) {
        if (writeOffObject == null) {
            return;
        }

        WriteOffTypeConfig typeConfig = getTypeConfig();
        WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
        String billNo = writeOffObject.getWfBillBillNo();
        BigDecimal writeOffNumber = writeOffObject.getWriteOffNumber();
        // The first bill config in the type's list serves as the main bill. If both objects in a
        // pair share its alias, both take the main branch and write to the same columns.
        WriteOffBillConfig mainWfBill = getTypeConfig().getBillConfigs().get(0);
        if (mainWfBill.getBillAlias().equals(writeOffBillConfig.getBillAlias())) {
            initWriteOffObject(writeOffObject, entry, "billid", "billentryid", "billtype", "billno");
            logger.info("左右核销主方核销数量为:" + writeOffNumber + "摸板为:" + typeConfig.getWfRecordTemplateNum() + "单据编码:" + billNo);

            // Under the amount template the quantity goes to the current write-off amount field.
            // Under any other template it goes to the quantity field.
            if ("msmod_leftrtamounttpl".equals(typeConfig.getWfRecordTemplateNum())) {
                entry.set("curwfamount", writeOffNumber);
            } else {
                entry.set("qty", writeOffNumber);
            }
            // The main flag is set on the object itself, so later processing of that object sees
            // which side it was recorded on.
            writeOffObject.setMainWriteOff(true);
            entry.set("backwfop", ResManager.loadKDString("分录反核销", "LeftRightRecordStrategy_0", "mpscmm-mscommon-writeoff",
                new Object[0]));
        } else {
            // Assist side: the same values go to the ass-prefixed columns, with the
            // amount-or-quantity choice made the same way as for the main side.
            initWriteOffObject(writeOffObject, entry, "assbillid", "assbillentryid", "assbilltype", "assbillno");
            logger.info("左右核销辅方核销数量为:" + writeOffNumber + "摸板为:" + typeConfig.getWfRecordTemplateNum());

            if ("msmod_leftrtamounttpl".equals(typeConfig.getWfRecordTemplateNum())) {
                entry.set("asscurwfamount", writeOffNumber);
            } else {
                entry.set("assqty", writeOffNumber);
            }

            entry.set("backwfop", ResManager.loadKDString("分录反核销", "LeftRightRecordStrategy_0", "mpscmm-mscommon-writeoff",
                new Object[0]));
            writeOffObject.setMainWriteOff(false);
        }
    }


    /**
     * 构建左右核销队列
     */
    private List<IWriteOffQueue> buildLeftRightQueues(List<IWriteOffQueue> writeOffQueues) {

        // The caller's own list is returned here, so the entry loop polls the original candidate
        // queue directly.
        if (writeOffQueues.size() == 1) {//如果只有一个列表就直接返回
            return writeOffQueues;
        }

        SchemeContextConfig schemeContextConfig = getSchemeContextConfig();
        List<IWriteOffQueue> leftRightQueues = new ArrayList<>();
        IWriteOffQueue leftQueue = new WriteOffObjectQueue();
        IWriteOffQueue rightQueue = new WriteOffObjectQueue();
        leftRightQueues.add(leftQueue);
        leftRightQueues.add(rightQueue);

        // Queue 0 is the left side and queue 1 the right. Objects are only peeked at first, and
        // each branch below decides which ones to poll or cut.
        IWriteOffQueue leftCandidateQueue = writeOffQueues.get(0);
        IWriteOffQueue rightCandidateQueue = writeOffQueues.get(1);

        // The loop runs while either side still has objects. When one side runs out it stops
        // through the break below, except in single mode.
        while (!leftCandidateQueue.isEmpty() || !rightCandidateQueue.isEmpty()) {
            WriteOffObjectBase leftWriteObject = leftCandidateQueue.peek();
            WriteOffObjectBase rightWriteObject = rightCandidateQueue.peek();
            // 方案为全部核销且任一方对象为全部核销时，不做拆分
            Boolean isWhole = schemeContextConfig.isWhole() && (leftWriteObject != null && leftWriteObject.getWhole()
                || rightWriteObject != null && rightWriteObject.getWhole());

            //取左右队首中核销数量绝对值较小者作为计划核销数量
            BigDecimal planWriteOffNumber = countWriteOffNumber(leftWriteObject, rightWriteObject);
            //左右两者都不为空
            if (leftWriteObject != null && rightWriteObject != null) {
                //既没有手动全部核销，也没有触发全部核销时，按计划核销数量拆分
                if (!(schemeContextConfig.isManualWhole() || isWhole)) {
                    //如果左边剩余可核销数量的绝对值>计划核销数量的绝对值
                    if (WriteOffObjectManager.getLogicWriteOffNumber(leftWriteObject).abs()
                        .compareTo(planWriteOffNumber.abs()) > 0) {
                        //把左边队列首的一个切了，左边没切剩的回写到待核销队列，左边切出来核销的入核销结果队列
                        cutObjectAndWriteOff(leftQueue, leftCandidateQueue, leftWriteObject, planWriteOffNumber);
                        //右边直接进去结果核销队列，左右两边对应的核销单据就算生成了
                        rightQueue.add(rightCandidateQueue.poll());
                    } else {
                        //右边
                        //如果右边剩余可核销数量的绝对值>计划核销数量的绝对值
                        if (WriteOffObjectManager.getLogicWriteOffNumber(rightWriteObject).abs()
                            .compareTo(planWriteOffNumber.abs()) > 0) {
                            //把左边直接进结果核销队列
                            leftQueue.add(leftCandidateQueue.poll());
                            //把右边队列首的一个切了，右边没切剩的回写到待核销队列，右边切出来核销的入核销结果队列
                            cutObjectAndWriteOff(rightQueue, rightCandidateQueue, rightWriteObject,
                                planWriteOffNumber);
                        } else {
                            //说明左右的数量是一样的，直接一对一入队列
                            leftQueue.add(leftCandidateQueue.poll());
                            rightQueue.add(rightCandidateQueue.poll());
                        }
                    }
                } else {  //手动全部核销或全部核销时，直接一对一入队列
                    // In whole mode neither head is split, so each pair keeps its own full
                    // quantities even when they differ.
                    leftQueue.add(leftCandidateQueue.poll());
                    rightQueue.add(rightCandidateQueue.poll());
                }
            } else {
                // In single mode both heads are moved even though one side is exhausted. This
                // keeps the loop going until both candidate queues are empty, with nulls or
                // missing entries on the exhausted side.
                if (schemeContextConfig.isSingle()) {
                    leftQueue.add(leftCandidateQueue.poll());
                    rightQueue.add(rightCandidateQueue.poll());
                } else {  //有一方已为空，且不是单笔核销时结束配对
                    // Objects left on the non-empty side stay in their candidate queue and get no
                    // record entry.
                    break;
                }

            }
        }
        return leftRightQueues;

    }

    //左右候选队列逐一配对入队，直至任一方为空
    private List<IWriteOffQueue> buildLastWholeLeftRightQueues(List<IWriteOffQueue> writeOffQueues) {

        // Pairs the heads strictly in order with no splitting. This needs at least two input
        // queues, and any surplus on the longer side stays in its candidate queue.
        List<IWriteOffQueue> leftRightQueues = new ArrayList<>();
        IWriteOffQueue leftQueue = new WriteOffObjectQueue();
        IWriteOffQueue rightQueue = new WriteOffObjectQueue();
        leftRightQueues.add(leftQueue);
        leftRightQueues.add(rightQueue);

        IWriteOffQueue leftCandidateQueue = writeOffQueues.get(0);
        IWriteOffQueue rightCandidateQueue = writeOffQueues.get(1);

        while (!leftCandidateQueue.isEmpty() && !rightCandidateQueue.isEmpty()) {
            leftQueue.add(leftCandidateQueue.poll());
            rightQueue.add(rightCandidateQueue.poll());
        }

        return leftRightQueues;
    }

    /**
     * Splits the head object in two. The clone carries planWriteOffNumber into targetQueue, and
     * the original keeps the remainder and stays at the head of sourceQueue, since it was only
     * peeked. Example: 10 with a plan of 4 puts a clone of 4 in the target and leaves 6 on the
     * original.
     */
    private void cutObjectAndWriteOff(IWriteOffQueue targetQueue, IWriteOffQueue sourceQueue,
        WriteOffObjectBase writeOffObject, BigDecimal planWriteOffNumber) {
        //核销对象 - 核销数量
        BigDecimal returnWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject)
            .subtract(planWriteOffNumber);
        WriteOffObjectBase planWriteOffObject = writeOffObject.clone();

        //核销对象的核销字段数量设置为核销数量
        WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
        // The original is reduced using the clone's write-off values, which already hold the plan
        // number.
        WriteOffObjectManager.setLogicWriteOffNumberNotAss(writeOffObject, returnWriteOffNumber,
            planWriteOffObject.getWriteOffValues());
        //切割来的单据对象更新到原队列
        sourceQueue.update(writeOffObject);
        //并进入目标队列
        targetQueue.add(planWriteOffObject);
    }

    /**
     * Returns the logic number with the smaller absolute value, keeping its sign. A tie returns
     * the right number, and a null on either side returns zero.
     */
    private BigDecimal countWriteOffNumber(WriteOffObjectBase leftWriteObject,
        WriteOffObjectBase rightWriteObject) {
        if (leftWriteObject != null && rightWriteObject != null) {
            BigDecimal leftLogicWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(leftWriteObject);
            BigDecimal rightLogicWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(rightWriteObject);
            //左右核销数量的绝对值进行比较，返回核销数量较小的核销数量
            if (leftLogicWriteOffNumber.abs().compareTo(rightLogicWriteOffNumber.abs()) < 0) {
                return leftLogicWriteOffNumber;
            } else {
                return rightLogicWriteOffNumber;
            }
        }
        return BigDecimal.ZERO;
    }




}
