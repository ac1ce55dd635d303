/*
 * Builds the entry rows of an up-down write-off record. It walks the queues in order and adds one
 * row per queued object. Objects from the first queue are flagged as the main side, and all others
 * as the assist side. Each row is mapped back to its object and filled with the write-off number.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 上下游 核销记录生成：每个核销对象一行分录，首个队列为主方
 */
public class UpDownRecordStrategy extends AbstractWriteOffRecordStrategy {

    private static final String AMOUNT_TEMPLATE = "msmod_updownamounttpl";

    @Override
    WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
        List<IWriteOffQueue> writeOffQueues) {
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper();
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        // The amount template stores the write-off number in curwfamount, and every other template
        // stores it in qty.
        String numberField = AMOUNT_TEMPLATE.equals(getTypeConfig().getWfRecordTemplateNum()) ? "curwfamount" : "qty";
        for (int i = 0; i < writeOffQueues.size(); i++) {
            for (WriteOffObjectBase writeOffObject : writeOffQueues.get(i).peekAll()) {
                DynamicObject entry = entries.addNew();
                // The sequence is the collection size right after addNew, so it starts at 1. The
                // third row gets 3.
                entry.set("seq", entries.size());
                // Only queue index 0 is the main side, and the flag is written onto the object
                // itself.
                writeOffObject.setMainWriteOff(i == 0);
                // Mapped without the red-blue flag, so write-back treats these rows as plain.
                recordMapper.mapping(writeOffObject, entry);
                setEntryColumns(writeOffObject, entry);
                setBillHeadMappingColumns(writeOffObject, recordBill);
                initWriteOffObject(writeOffObject, entry, "billid", "billentryid", "billtype", "billno");
                entry.set(numberField, writeOffObject.getWriteOffNumber());
            }
        }
        return recordMapper;
    }
}
