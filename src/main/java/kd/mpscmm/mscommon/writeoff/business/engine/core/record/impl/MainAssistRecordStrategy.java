/*
 * Builds a main/assist write-off record, with one head and at most one entry. The queues are
 * sorted by their head objects' bill-config seq. The first object of queue 0 fills the record
 * head, together with the scheme, user, status, relation and verify-type fields. The first object
 * of queue 1 fills a single entry. A red-blue flag, derived from the bill config seq and the
 * object's side, chooses between the bill's normal field mapping and its red-blue mapping.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.common.helper.WfRecordVerifyRelationHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 主辅核销单据 核销记录生成
 *
 */
public class MainAssistRecordStrategy extends AbstractWriteOffRecordStrategy {

    /**
     * The sort has to run first because the head is always taken from queue 0 and the entry from
     * queue 1. Only the first object of each queue is consumed.
     */
    @Override
    WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
        List<IWriteOffQueue> writeOffQueues) {
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper();

        // 按核销单据配置序号升序排序，保证生成记录单的有序性
        wfRecordSort(writeOffQueues);

        // 记录单表头赋值
        recordHeadSetValues(recordBill, writeOffQueues, recordMapper);
        // 记录单分录赋值
        recordEntrySetValues(recordBillEntryType, recordBill, writeOffQueues, recordMapper);

        return recordMapper;
    }

    private void recordEntrySetValues(String recordBillEntryType, DynamicObject recordBill,
        List<IWriteOffQueue> writeOffQueues, WriteOffRecordMapper recordMapper) {

        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);

        // With a single queue no entry is created and the record has only its head.
        if (writeOffQueues.size() > 1) {
            WriteOffObjectBase rightWriteOffObject = writeOffQueues.get(1).poll();
            if (null != rightWriteOffObject && rightWriteOffObject.getWriteOffObject() != null) {
                DynamicObject entry = entries.addNew();
                WriteOffBillConfig writeOffBillConfig = getBillConfig(rightWriteOffObject);
                Integer seq = writeOffBillConfig.getSeq();
                // For the assist object, a seq of 1 turns the red-blue flag on; for the main
                // object in wfObSetValue, a seq of 1 turns it off. For example, two queues whose
                // heads both have seq 1 give main false and assist true.
                boolean isRedBlue = seq == 1 ? true : false;
                //将单据字段和核销字段的映射关系保存入核销记录结果集中映射中
                recordMapper.mapping(rightWriteOffObject, entry, isRedBlue);
                setDefaultValue(entry, rightWriteOffObject);
                // 辅方映射字段写入表头和分录
                setHeadColumns(rightWriteOffObject, recordBill, false);
                setRbEntryColumns(rightWriteOffObject, entry, false);
            }
        }
    }

    private void recordHeadSetValues(DynamicObject recordBill, List<IWriteOffQueue> writeOffQueues,
        WriteOffRecordMapper recordMapper) {

        // 取出主方队列的第一笔数据
        WriteOffObjectBase leftWriteOffObject = writeOffQueues.get(0).poll();

        // 表头单据设置值
        leftWriteOffObject = wfObSetValue(recordBill, leftWriteOffObject, recordMapper);
        // Both the create time and the verify date take the scheme's write-off date rather than
        // the current time.
        Date writeOffDate = getSchemeContextConfig().getWriteOffDate();
        Long writeOffSeq = Long.valueOf(getExecuteContext().getSeq());

        recordBill.set("createtime", writeOffDate);
        recordBill.set("verifydate", writeOffDate);

        long userId = UserServiceHelper.getCurrentUserId();
        recordBill.set("creator", userId);
        recordBill.set("writeofftypeid", getTypeConfig().getObj());
        recordBill.set("wfscheme", getSchemeContextConfig().getSchemeId());
        // 设置核销关系
        if (getSchemeContextConfig().isSingle()) {
            recordBill.set("verifyrelation", "single");
        } else {
            Long writeOffTypeId = getTypeConfig().getId();
            recordBill.set("verifyrelation", WfRecordVerifyRelationHelper.getVerifyRelation(writeOffTypeId));
        }
        // 核销单提交状态
        recordBill.set("billstatus", "C");
        //核销序号
        recordBill.set("wfseq", writeOffSeq);
        //核销方式设置
        if (getExecuteContext().isFlowWriteOff()) {
            recordBill.set("verifytype", "auto");
        } else {
            recordBill.set("verifytype", "manual");
        }
    }

    /**
     * Fills the head only when the object and its underlying write-off object both exist. In every
     * case it returns the same object it was given.
     */
    private WriteOffObjectBase wfObSetValue(DynamicObject recordBill, WriteOffObjectBase leftWriteOffObject,
        WriteOffRecordMapper recordMapper) {
        if (null != leftWriteOffObject && leftWriteOffObject.getWriteOffObject() != null) {

            setHeadColumns(leftWriteOffObject, recordBill, true);

            WriteOffBillConfig writeOffBillConfig = getBillConfig(leftWriteOffObject);

            Integer seq = writeOffBillConfig.getSeq();
            boolean isRedBlue = seq == 1 ? false : true;
            recordMapper.mapping(leftWriteOffObject, recordBill, isRedBlue);
            //写入单据id、分录id、单据类型、单据编号
            initWriteOffObject(leftWriteOffObject, recordBill, "billid", "billentryid", "billtype", "billno");

            //主辅核销标准核销数量
            BigDecimal writeOffNumber = leftWriteOffObject.getWriteOffNumber();
            // The head base quantity is the main object's write-off number. The entry counterpart
            // is e_verifybaseqty.
            recordBill.set("verifybaseqty", writeOffNumber);
        }
        return leftWriteOffObject;
    }


    // 设置映射字段到record 表头
    private void setHeadColumns(WriteOffObjectBase writeOffObject, DynamicObject recordBill, boolean isMain) {
        if (writeOffObject == null) {
            return;
        }
        boolean isLastWhole = getSchemeContextConfig().isLastWhole();
        WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
        List<RecordColumnConfig> recordHeadColumnConfigs = null;
        boolean rbWriteOff = writeOffBillConfig.isRbWriteOff();
        Integer seq = writeOffBillConfig.getSeq();
        boolean isRedBlue =(seq != 1 && isMain) || (seq == 1 && !isMain);

        // 如果存在红蓝字核销方案, 且isRedBUle 为 true 则走红蓝字核销表头规则
        if (isRedBlue && rbWriteOff) {
            recordHeadColumnConfigs = getRbBillWfMapping(writeOffBillConfig).getRecordHeadColumnConfigs();
        } else {
            // 单据核销表头规则
            recordHeadColumnConfigs = getBillWfMapping(writeOffBillConfig).getRecordHeadColumnConfigs();
        }

        // 根据配置字段去取值
        for (RecordColumnConfig columnConfig : recordHeadColumnConfigs) {
            String targetColumn = columnConfig.getTargetColumn();
            String sourceColumn = columnConfig.getSourceColumn();
            // 使用表达式
            if ("1".equals(columnConfig.getSelectValue())) {
                setByExpression(writeOffObject, recordBill, targetColumn, columnConfig);
            } else {
                setByField(writeOffObject, recordBill, targetColumn, sourceColumn, isLastWhole);
            }
        }

    }


    /**
     * A source column that is a write-off field key is copied from the object's write-off values.
     * Anything else is read from the bill through the field info manager.
     */
    private void setByField(WriteOffObjectBase writeOffObject, DynamicObject recordBill, String targetColumn,
        String sourceColumn, boolean isLastWhole) {
        // 判断 是否核销字段
        if (writeOffObject.getWriteOffValues().containsKey(sourceColumn)) {

            BigDecimal bigDecimal = writeOffObject.getWriteOffValues().get(sourceColumn);
            recordBill.set(targetColumn, bigDecimal);
        } else {
            BillFieldInfoManager billFieldInfo = getExecuteContext().getBillFieldInfo();
            Object value = billFieldInfo.getObjWithTransDO(writeOffObject, sourceColumn);

            // A DynamicObject value is converted with getMaterialMasterOb before it is written.
            if (value instanceof DynamicObject) {
                value = DynamicObjectUtil.getMaterialMasterOb((DynamicObject) value);
            }
            recordBill.set(targetColumn, value);

            //最后一笔全部核销时，核销数量取核销对象的核销数量
            if ("verifyqty".equals(targetColumn) && isLastWhole) {
                recordBill.set(targetColumn, writeOffObject.getWriteOffNumber());
            }
        }

    }


    /**
     * Writes the entry's e-prefixed id, entry id, type and number, plus the base quantity.
     */
    private void setDefaultValue(DynamicObject entry, WriteOffObjectBase writeOffObject) {
        if (writeOffObject == null) {
            return;
        }
        //写入单据id、分录id、单据类型、单据编号
        initWriteOffObject(writeOffObject, entry, "e_billid", "e_billentryid", "e_billtype", "e_billno");

        //核销方核销基本数量
        BigDecimal writeOffNumber = writeOffObject.getWriteOffNumber();
        entry.set("e_verifybaseqty", writeOffNumber);
    }


    /**
     * Uses the same red-blue test as setHeadColumns. The red-blue branch takes the mapping's head
     * column list, and the normal branch takes the entry column list. Both lists are passed to
     * setEntryColumn.
     */
    protected void setRbEntryColumns(WriteOffObjectBase writeOffObject, DynamicObject entry, boolean isMain) {
        if (writeOffObject == null) {
            return;
        }
        // 获取核销参与方单据
        WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
        List<RecordColumnConfig> recordHeadColumnConfigs = null;
        boolean rbWriteOff = writeOffBillConfig.isRbWriteOff();
        Integer seq = writeOffBillConfig.getSeq();
        boolean isRedBlue =(seq != 1 && isMain) || (seq == 1 && !isMain);
        //如果存在红蓝字核销方案，且isRedBUle为true则走红蓝字核销表头规则
        if (isRedBlue && rbWriteOff) {
            recordHeadColumnConfigs = getRbBillWfMapping(writeOffBillConfig).getRecordHeadColumnConfigs();
        } else {
            // 单据核销分录规则
            recordHeadColumnConfigs = getBillWfMapping(writeOffBillConfig).getRecordEntryColumnConfigs();
        }
        setEntryColumn(writeOffObject, entry, recordHeadColumnConfigs);
    }

    /**
     * Sorts the caller's list in place by the seq of each queue's head bill config. The comparator
     * returns 0 when either head is null, and Collections.sort is stable, so those queues keep
     * their relative order.
     */
    private void wfRecordSort(List<IWriteOffQueue> writeOffQueues) {

        // 排序
        Collections.sort(writeOffQueues, new Comparator<IWriteOffQueue>() {
            // 匿名类实现
            public int compare(IWriteOffQueue o1, IWriteOffQueue o2) {
                if (o1.peek() != null && o2.peek() != null) {
                    Integer seqOne = getBillConfig(o1.peek()).getSeq();
                    Integer seqTwo = getBillConfig(o2.peek()).getSeq();
                    return seqOne.compareTo(seqTwo);
                }
                return 0;
            }
        });

    }

    /**
     * Looks up the mapping config through the config manager, using the bill config's write-off
     * mapping id.
     */
    protected RecordMappingConfig getRbBillWfMapping(WriteOffBillConfig writeOffBillConfig) {
        return getExecuteContext().getConfigManager().getMappingConfigById(writeOffBillConfig.getWfMappingId());
    }

}
