/*
 * Tests ReverseWriteOffEngine.execute on records and bills produced by ReactWriteOffTask. Setup
 * saves three types on the same aliases with rwf-prefixed operations. Each type has write-back
 * columns, so writing off reduces billentry.qty and reversal must restore it, and each lists
 * rwfunaudit and rwfdelete as its reverse operations. Most calls go through reverse, which runs
 * the engine in a new transaction and rolls it back on a runtime exception. The op argument
 * chooses the mode: null with records, a bill operation with bills, chargeAgainstRecordKey, or
 * entryBackWf. RecordingUnWfPlugin captures the records passed to the reverse hook for the first
 * type.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.bill;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.WfTestData.saveType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 反核销：按核销记录、按单据反核销操作、冲销、分录反核销
 */
class ReverseWriteOffEngineTest {

    private static final String SRC = "mstest_wfsrc";

    private static final String TGT = "mstest_wftgt";

    private static final String RECORD = "mstest_wfrecord";

    private static final String MA_RECORD = "mstest_wfmarecord";

    private static final String UD_RECORD = "mstest_wfudrecord";

    @BeforeAll
    static void saveConfig() {
        long srcAliasId = save(basedata("msmod_wfbillalias", "wfbill", SRC)).getLong("id");
        long tgtAliasId = save(basedata("msmod_wfbillalias", "wfbill", TGT)).getLong("id");
        // The plugin is bound to the audit type, whose records the tests reverse directly.
        RecordingUnWfPlugin.typeId = saveType(srcAliasId, tgtAliasId, RECORD, "entry.billno", "rwfaudit", "rwfunaudit,rwfdelete", "entry.qty",
            "entry.assqty");
        // The main/assist type writes back from the header's verifybaseqty and from
        // entry.e_verifybaseqty.
        saveType(srcAliasId, tgtAliasId, MA_RECORD, "entry.e_billno", "rwfsubmit", "rwfunaudit,rwfdelete", "verifybaseqty",
            "entry.e_verifybaseqty");
        saveType(srcAliasId, tgtAliasId, UD_RECORD, "entry.billno", "rwfsave", "rwfunaudit,rwfdelete", "entry.qty", "entry.qty");
    }

    @Test
    void reversingTheRecordRestoresBothBillsAndDeletesIt() {
        // Project R1: 10 against 6 writes the source back to 4 and the target to 0.
        long srcId = bill(SRC, "R1", 10);
        long tgtId = bill(TGT, "R1", 6);
        DynamicObject[] records = writeOff(srcId);
        assertQty(4, srcId, SRC);
        assertQty(0, tgtId, TGT);
        // 核销时自动生成的单据（已审核）随反核销删除
        long autoId = bill(TGT, "R1-auto", 1);
        // The tag is set only on the loaded object and is not saved; the engine reads it from the
        // object passed in.
        records[0].set("headwfinfo_tag", autoList(autoId));

        reverse(records, null, null);

        // Both quantities are restored to their values before the write-off.
        assertQty(10, srcId, SRC);
        assertQty(6, tgtId, TGT);
        assertEquals(0, records(srcId).length);
        // The auto bill listed in the tag is gone after reversal.
        assertEquals(0, QueryServiceHelper.queryPrimaryKeys(TGT, new QFilter("id", "=", autoId).toArray(), null, -1).size());
        // 反核销分布式事务插件在记录删除前执行
        assertEquals(Collections.singletonList(records[0].getPkValue()), RecordingUnWfPlugin.recordIds);
    }

    @Test
    void theBillsReverseOperationReversesItsRecordsOfEveryTemplate() {
        // Project R2 runs through all three types. audit takes 6 (source 4), submit takes 3 from
        // the second target (source 1), and save takes the last 1 from the third target, leaving
        // it at 4.
        long srcId = bill(SRC, "R2", 10);
        long tgtId = bill(TGT, "R2", 6);
        writeOff(srcId);
        long tgt2Id = bill(TGT, "R2", 3);
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(srcId), SRC, "rwfsubmit");
        long tgt3Id = bill(TGT, "R2", 5);
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(srcId), SRC, "rwfsave");
        assertQty(0, srcId, SRC);
        assertQty(0, tgt2Id, TGT);
        assertQty(4, tgt3Id, TGT);

        // Reversing the bill with rwfunaudit clears records of all three record entities and
        // restores every quantity.
        reverse(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(srcId, SRC)}, "rwfunaudit", null);

        assertQty(10, srcId, SRC);
        assertQty(6, tgtId, TGT);
        assertQty(3, tgt2Id, TGT);
        assertQty(5, tgt3Id, TGT);
        assertEquals(0, records(srcId).length);
        assertEquals(0, QueryServiceHelper.queryPrimaryKeys(MA_RECORD, new QFilter("billid", "=", srcId).toArray(), null, -1).size());
        assertEquals(0, QueryServiceHelper.queryPrimaryKeys(UD_RECORD, new QFilter("entry.billid", "=", srcId).toArray(), null, -1).size());
    }

    @Test
    void recordWhoseAutoBillIsUsedByAnotherRecordIsRefused() {
        // Project R3: a source of 2 against a target of 5 leaves the target with 3; the target is
        // then saved as this record's auto bill.
        long srcId = bill(SRC, "R3", 2);
        long tgtId = bill(TGT, "R3", 5);
        DynamicObject record = writeOff(srcId)[0];
        // 匹配单作为本记录核销时自动生成的单据，又被另一张核销记录使用
        record.set("headwfinfo_tag", autoList(tgtId));
        save(record);
        // A second R3 source writes off 1 more from the same target, so another record now uses
        // it.
        writeOff(bill(SRC, "R3", 1));

        // The refusal leaves the record and the source quantity unchanged.
        KDBizException e = assertThrows(KDBizException.class, () -> reverse(new DynamicObject[] {record}, null, null));
        assertTrue(e.getMessage().contains("的自动生成单据被核销记录"), e.getMessage());
        assertEquals(1, records(srcId).length);
        assertQty(0, srcId, SRC);
    }

    @Test
    void recordsChainedByTheirAutoBillsAreReversedReferencingRecordFirst() {
        // 记录 A 自动生成 X，记录 B 核销 X 并自动生成 Y，记录 C 核销 Y；D 无关
        long[] srcIds = new long[4];
        DynamicObject[] records = new DynamicObject[4];
        long[] tgtIds = new long[4];
        for (int i = 0; i < 4; i++) {
            srcIds[i] = bill(SRC, "R6-" + i, 1);
            tgtIds[i] = bill(TGT, "R6-" + i, 1);
            records[i] = writeOff(srcIds[i])[0];
        }
        // records[0] owns tgtIds[1], which records[1] wrote off; records[1] owns tgtIds[2], which
        // records[2] wrote off.
        records[0].set("headwfinfo_tag", autoList(tgtIds[1]));
        records[1].set("headwfinfo_tag", autoList(tgtIds[2]));

        // The records are passed out of chain order with the unrelated one in between, yet
        // records[2], records[1] and records[0] must be reversed in that order so each auto bill
        // is free when its owner deletes it.
        reverse(new DynamicObject[] {records[0], records[1], records[3], records[2]}, null, null);

        for (int i = 0; i < 4; i++) {
            assertEquals(0, records(srcIds[i]).length);
            assertQty(1, srcIds[i], SRC);
        }
        // Only the two auto bills are deleted; tgtIds[0] and tgtIds[3] remain.
        assertEquals(0, QueryServiceHelper.queryPrimaryKeys(TGT, new QFilter("id", "in", new long[] {tgtIds[1], tgtIds[2]}).toArray(),
            null, -1).size());
    }

    @Test
    void chargeAgainstRestoresTheBillsAndMovesTheRecordToTheChargeAgainstBill() {
        // Project R4: 3 against 7 leaves the source at 0 and the target at 4.
        long srcId = bill(SRC, "R4", 3);
        long tgtId = bill(TGT, "R4", 7);
        DynamicObject[] records = writeOff(srcId);
        // A charge-against bill of -3. caBillIdMapping maps the original source id to it, and
        // caBillType names its entity.
        long caId = bill(SRC, "R4", -3);
        Map<Long, Long> caBillIdMapping = new HashMap<>(1);
        caBillIdMapping.put(srcId, caId);
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("caBillType", SRC);
        paramMap.put("caBillIdMapping", caBillIdMapping);

        reverse(records, "chargeAgainstRecordKey", paramMap);

        assertQty(3, srcId, SRC);
        assertQty(7, tgtId, TGT);
        assertEquals(0, records(srcId).length);
        // The record moved to the charge-against bill still points at the same target.
        DynamicObject caRecord = records(caId)[0];
        assertEquals(tgtId, caRecord.getDynamicObjectCollection("entry").get(0).getLong("assbillid"));
    }

    @Test
    void entryReverseRestoresBothBillsFromTheDetailTheWriteOffSaved() {
        // Project R5: 10 against 12 leaves 0 and 2.
        long srcId = bill(SRC, "R5", 10);
        long tgtId = bill(TGT, "R5", 12);
        DynamicObject record = writeOff(srcId)[0];
        assertQty(0, srcId, SRC);
        assertQty(2, tgtId, TGT);

        // entryBackWf is called without the transaction wrapper; it restores both quantities but
        // keeps the record.
        ReverseWriteOffEngine.execute(new DynamicObject[] {record}, "entryBackWf", null);

        assertQty(10, srcId, SRC);
        assertQty(12, tgtId, TGT);
        assertEquals(1, records(srcId).length);
    }

    @Test
    void billsOfSeveralOrgsAreWrittenOffAndReversedByEachBillsOrgPlan() {
        // Uses the sample receipt and invoice entities with a type stored under the fixed id
        // WFTYPE_PURRECIVE_REDBACK, matched by material and written back on billentry.unverifyqty.
        long receiptAlias = WriteOffSample.alias(WriteOffSample.RECEIPT);
        long invoiceAlias = WriteOffSample.alias(WriteOffSample.INVOICE);
        long typeId = WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK;
        DynamicObject wfType = WriteOffSample.wfType(WriteOffSample.RECORD, "entry.billno", "billentry.unverifyqty", receiptAlias,
            invoiceAlias);
        // The id is set before saving so the type is stored under that fixed id.
        wfType.set("id", typeId);
        save(wfType);
        long ruleId = save(WriteOffSample.matchRule(typeId, receiptAlias, invoiceAlias, "billentry.material")).getLong("id");
        DynamicObject schemeSet = WriteOffSample.schemeSet(typeId, receiptAlias, "orgaudit",
            save(WriteOffSample.scheme(typeId, ruleId)).getLong("id"));
        schemeSet.getDynamicObjectCollection("msmod_scheme_bill").get(0).set("rewriteoffop", "orgunaudit");
        save(schemeSet);
        // 首张单据的组织未启用业务计划核销，第二张的已启用
        DynamicObject[] receipts = {orgReceipt(save(basedata("bos_org", "name", "ORG")), "ORG-M1"), orgReceipt(ScmcTestData.wfOrg(), "ORG-M2")};
        // Each receipt has its own material, so each can match only its own invoice.
        List<Object> ids = Arrays.asList(receipts[0].getPkValue(), receipts[1].getPkValue());
        WriteOffSample.saveBill(WriteOffSample.INVOICE, "I-O1", "ORG-M1", 2);
        WriteOffSample.saveBill(WriteOffSample.INVOICE, "I-O2", "ORG-M2", 2);

        new ReactWriteOffTask().startWriteOff(ids, WriteOffSample.RECEIPT, "orgaudit");
        QFilter recordFilter = new QFilter("writeofftypeid", "=", typeId).and("entry.billid", "in", ids);
        assertEquals(Collections.singleton(receipts[1].getLong("id")), QueryServiceHelper.query(WriteOffSample.RECORD,
            "entry.billid as billid", recordFilter.toArray()).stream().map(r -> r.getLong("billid")).collect(Collectors.toSet()));

        // Both receipts are reversed with orgunaudit, including the one that has no record.
        reverse(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(WriteOffSample.RECEIPT)), "orgunaudit",
            null);
        assertEquals(0, QueryServiceHelper.query(WriteOffSample.RECORD, "id", recordFilter.toArray()).size());
    }

    private static DynamicObject orgReceipt(DynamicObject org, String material) {
        // saveBill stores the receipt first, and it is saved again once org is set.
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "R-" + material, material, 2);
        receipt.set("org", org);
        return save(receipt);
    }

    /**
     * 测试扩展插件（SCMC_UNWRITEOFF_KDTX）：记下事务分支中读到的核销记录
     */
    public static class RecordingUnWfPlugin implements IKdtxUnWfPlugin {

        /**
         * Set in saveConfig before any test runs.
         */
        static Long typeId;

        /**
         * Overwritten on each hook call and read by the record-reversal test.
         */
        static List<Object> recordIds;

        @Override
        public Set<Long> getWriteOffTypeIds() {
            return Collections.singleton(typeId);
        }

        @Override
        public void kdtxUnWfPlugin(List<DynamicObject> records) {
            recordIds = records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        }
    }

    private static String autoList(long autoBillId) {
        // The bill number is read back from the database so the tag matches the stored bill.
        String billNo = QueryServiceHelper.queryOne(TGT, "billno", new QFilter("id", "=", autoBillId).toArray()).getString("billno");
        // A headwfinfo_tag JSON listing one auto bill of the target entity with delete true.
        return "{\"autoList\":[{\"billId\":" + autoBillId + ",\"billNo\":\"" + billNo + "\",\"billType\":\"" + TGT
            + "\",\"delete\":true}]}";
    }

    private static void reverse(DynamicObject[] dataEntities, String op, Map<String, Object> paramMap) {
        // A transaction of its own: a runtime exception marks it for rollback before being
        // rethrown, so a refused reversal leaves nothing half done.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                ReverseWriteOffEngine.execute(dataEntities, op, paramMap);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static DynamicObject[] writeOff(long srcId) {
        // rwfaudit triggers the type that writes back both bills.
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(srcId), SRC, "rwfaudit");
        return records(srcId);
    }

    private static DynamicObject[] records(long billId) {
        // distinct keeps each record id once.
        Object[] ids = QueryServiceHelper.queryPrimaryKeys(RECORD, new QFilter("entry.billid", "=", billId).toArray(), null, -1)
            .stream().distinct().toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(RECORD));
    }

    private static void assertQty(int qty, long billId, String entity) {
        // Reads the first row's qty; bills from WfTestData.bill have only one row.
        BigDecimal actual = QueryServiceHelper.queryOne(entity, "billentry.qty as qty", new QFilter("id", "=", billId).toArray())
            .getBigDecimal("qty");
        // compareTo ignores scale, so 10 and 10.0000 compare equal.
        assertEquals(0, new BigDecimal(qty).compareTo(actual), entity + " qty " + actual);
    }
}
