/*
 * Fills a record bill's entry collection with one row per write-off object across all queues,
 * numbering seq from 1 continuously across queue boundaries. Each row is registered in the mapper
 * and filled from the configured entry mappings. Its fixed bill fields are then written, so they
 * override any mapped column of the same name. Head mappings are re-applied for each object, which
 * leaves the last object's values on the head.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 已废弃
 *
 * @deprecated
 */
@Deprecated
public class FeeShareUpDownRecordStrategy extends AbstractWriteOffRecordStrategy {

    private static final Log logger = LogFactory.getLog(FeeShareUpDownRecordStrategy.class);

    @Override
    WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
                                               List<IWriteOffQueue> writeOffQueues) {
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper();

        int i = 0;
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();
            for (WriteOffObjectBase writeOffObject : writeOffObjects) {
                // 处理核销记录分录数据
                DynamicObject entry = entries.addNew();
                i++;
                // The counter is shared across queues, so the second queue's first row continues
                // from where the first queue ended.
                entry.set("seq", i);

                // Registered before the columns are filled, linking the source object to its
                // record row.
                recordMapper.mapping(writeOffObject, entry);

                // 设置分录核销记录字段数据
                super.setEntryColumns(writeOffObject, entry);

                // 单据头映射字段赋值
                super.setBillHeadMappingColumns(writeOffObject, recordBill);

                // 设置核销单据基础信息
                String name = writeOffObject.getWFBillEntityType().getName();
                Object billPkValue = writeOffObject.getWriteOffBillPk();
                Object entryPkValue = writeOffObject.getPkValue();
                String billNo = writeOffObject.getWfBillBillNo();
                BigDecimal writeOffNumber = writeOffObject.getWriteOffNumber();
                // The entity object for the row's bill type is loaded from the cache by the entity
                // type name.
                DynamicObject bosEntity = BusinessDataServiceHelper.loadSingleFromCache(name, "bos_entityobject");
                entry.set("billid", billPkValue);
                entry.set("billentryid", entryPkValue);
                entry.set("billtype", bosEntity);
                entry.set("billno", billNo);
                // qty receives the amount written off in this run.
                entry.set("qty", writeOffNumber);
                entry.set("ismianbill", writeOffObject.isMainShare());
            }
        }
        return recordMapper;
    }

}
