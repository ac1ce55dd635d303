/*
 * Tests the WriteOffService called by name through DispatchServiceHelper.invokeBizService. Each
 * test builds a sample whose write-off type generates im_purinbill bills and starts a write-off
 * for one receipt. The first test checks the generated bill, the receipt quantities and the record
 * rows. The second turns on bill merging, checks that one bill is generated, then reverses the
 * records in a new transaction and checks that the bill is gone. Quantities are compared as the
 * per-entry strings from ReactWriteOffTaskTest.qtys; the values fit "written-off/open", e.g. 6/2
 * from 8 − 6.
 */
package kd.mpscmm.mscommon.writeoff.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTaskTest;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;

class WriteOffServiceImplTest {

    @Test
    void startWriteOffGeneratesTheCounterpartBillThroughBotpAndWritesItOffWithTheMatchedRows() {
        // The second argument names the entity of the bill the type generates during the
        // write-off.
        WriteOffSample sample = WriteOffSample.create("save", "im_purinbill");
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "R-G", "G1", 8);
        WriteOffSample.saveBill(WriteOffSample.INVOICE, "I-G", "G1", 6);

        // The arguments are the receipt ids, the bill entity and the type code "save".
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startWriteOff",
                Collections.singletonList(receipt.getPkValue()), WriteOffSample.RECEIPT, "save");

        // The generated bill is found by the receipt's number with a PI- prefix.
        DynamicObject generated = QueryServiceHelper.queryOne("im_purinbill", "id", new QFilter("billno", "=", "PI-R-G").toArray());
        // Only the invoice's 6 is matched. The generated bill is fully written off at 6/0, and the
        // receipt of 8 keeps 2 open.
        assertEquals(Arrays.asList("6/0"), ReactWriteOffTaskTest.qtys("im_purinbill", generated));
        assertEquals(Arrays.asList("6/2"), ReactWriteOffTaskTest.qtys(WriteOffSample.RECEIPT, receipt));
        // Record rows ordered by entry.seq: the receipt, the invoice and the generated bill, each
        // with 6.
        List<String> recordRows = QueryServiceHelper.query(WriteOffSample.RECORD, "entry.billtype as billtype,entry.qty as qty",
                new QFilter("writeofftypeid", "=", sample.typeId).toArray(), "entry.seq").stream()
                .map(r -> r.getString("billtype") + ":" + r.getBigDecimal("qty").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(WriteOffSample.RECEIPT + ":6", WriteOffSample.INVOICE + ":6", "im_purinbill:6"), recordRows);
    }

    @Test
    void mergingAutoBillsGivesOneGeneratedBillPerUpstreamBillAndReversingDeletesIt() {
        WriteOffSample sample = WriteOffSample.create("mergesave", "im_purinbill");
        DynamicObject wfType = BusinessDataServiceHelper.loadSingle(sample.typeId, "msmod_writeofftype");
        // The merge flag is saved on the type before the write-off so the engine reads it.
        wfType.set("ismergeautobill", true);
        WriteOffSample.save(wfType);
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "RCV-M", "M1", 4, "M2", 3);
        WriteOffSample.saveBill(WriteOffSample.INVOICE, "INV-M", "M1", 4, "M2", 3);

        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startWriteOff",
                Collections.singletonList(receipt.getPkValue()), WriteOffSample.RECEIPT, "mergesave");

        QFilter generatedFilter = new QFilter("billno", "=", "PI-RCV-M");
        // Merging gives one generated bill for the one receipt, holding both entries. Entry
        // quantities are compared as sets because their order is not fixed by the test.
        List<Object> generated = QueryServiceHelper.queryPrimaryKeys("im_purinbill", generatedFilter.toArray(), null, -1);
        assertEquals(1, generated.size());
        assertEquals(new HashSet<>(Arrays.asList("4/0", "3/0")), new HashSet<>(ReactWriteOffTaskTest.qtys("im_purinbill",
                BusinessDataServiceHelper.loadSingle(generated.get(0), "im_purinbill"))));
        QFilter recordFilter = new QFilter("writeofftypeid", "=", sample.typeId);
        // Every record row of type im_purinbill must point at that single generated bill.
        assertEquals(new HashSet<>(generated), QueryServiceHelper.query(WriteOffSample.RECORD, "entry.billtype as billtype,entry.billid as billid",
                recordFilter.toArray()).stream().filter(r -> "im_purinbill".equals(r.getString("billtype")))
                .map(r -> r.get("billid")).collect(Collectors.toSet()));

        // distinct drops repeated record ids before the records are loaded.
        Object[] recordIds = QueryServiceHelper.queryPrimaryKeys(WriteOffSample.RECORD, recordFilter.toArray(), null, -1).stream().distinct().toArray();
        // The reversal runs in a new transaction, which the try-with-resources closes at the end
        // of the block.
        try (TXHandle tx = TX.requiresNew()) {
            ReverseWriteOffEngine.execute(BusinessDataServiceHelper.load(recordIds,
                    EntityMetadataCache.getDataEntityType(WriteOffSample.RECORD)), null, null);
        }
        // Reversing deletes the generated bill and reopens the receipt entries in full: 0/4 and
        // 0/3.
        assertEquals(0, QueryServiceHelper.queryPrimaryKeys("im_purinbill", generatedFilter.toArray(), null, -1).size());
        assertEquals(Arrays.asList("0/4", "0/3"), ReactWriteOffTaskTest.qtys(WriteOffSample.RECEIPT, receipt));
    }
}
