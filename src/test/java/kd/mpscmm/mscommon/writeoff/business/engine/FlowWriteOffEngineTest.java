/*
 * Tests the flow write-off engine through ReactWriteOffTask.startWriteOff. Three write-off types
 * are set up once on the same source and target aliases, each with its own record entity and
 * trigger operation (audit, submit, save), and one more whole-write-off type is created in its own
 * test. Bills are matched by project, so each test uses a project code of its own to keep its
 * bills apart from other tests' bills. Results are read back from the record entities and
 * msmod_wf_nlog. ConcurrentSnapshotPlugin is an extension that does nothing until a test sets its
 * static typeId.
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
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 流程核销：发起单按项目匹配匹配单，生成左右、主辅及上下游核销记录
 */
class FlowWriteOffEngineTest {

    /**
     * The test bill entities; WfTestData.bill gives each bill one billentry row with qty.
     */
    private static final String SRC = "mstest_wfsrc";

    private static final String TGT = "mstest_wftgt";

    private static final String RECORD = "mstest_wfrecord";

    private static final String MA_RECORD = "mstest_wfmarecord";

    private static final String UD_RECORD = "mstest_wfudrecord";

    /** 左右核销记录、审核时核销的核销类别 **/
    private static long typeId;

    /**
     * The alias ids are shared by every type in this class and are reused by the whole-write-off
     * test.
     */
    private static long srcAliasId;

    private static long tgtAliasId;

    @BeforeAll
    static void saveConfig() {
        // The aliases register the two test entities as write-off bills, which the types below
        // refer to.
        srcAliasId = save(basedata("msmod_wfbillalias", "wfbill", SRC)).getLong("id");
        tgtAliasId = save(basedata("msmod_wfbillalias", "wfbill", TGT)).getLong("id");
        // 审核时核销、核销后扣减双方数量的左右核销；提交时的主辅核销；保存时的上下游核销
        typeId = saveType(srcAliasId, tgtAliasId, RECORD, "entry.billno", "audit", null, "entry.qty", "entry.assqty");
        // With null columns, the submit and save types get no write-back rule.
        saveType(srcAliasId, tgtAliasId, MA_RECORD, "entry.e_billno", "submit", null, null, null);
        saveType(srcAliasId, tgtAliasId, UD_RECORD, "entry.billno", "save", null, null, null);
    }

    @Test
    void matchedBillsAreWrittenOffByTheSmallerQuantity() {
        // Project P1: a source of 10 against a target of 6 writes off 6. The P2 target belongs to
        // another project and takes no part.
        long srcId = bill(SRC, "P1", 10);
        long tgtId = bill(TGT, "P1", 6);
        bill(TGT, "P2", 5);

        writeOff(srcId);

        DynamicObject entry = recordEntry(srcId);
        // assbillid is the matched target, and qty and assqty both hold 6.
        assertEquals(tgtId, entry.getLong("assbillid"));
        assertEquals(0, new BigDecimal("6").compareTo(entry.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("6").compareTo(entry.getBigDecimal("assqty")));
        // mainwfinfo_tag holds the write-back detail as JSON; the check looks for the qty field
        // and the write-back type "1" set by saveType.
        String writeBackDetail = entry.getString("mainwfinfo_tag");
        assertTrue(writeBackDetail.contains("\"billField\":\"qty\"") && writeBackDetail.contains("\"writeBackType\":\"1\""),
            writeBackDetail);

        // 已核销的 6 不再可核销：再次核销只剩 4，已核完的匹配单不再参与
        long tgt2Id = bill(TGT, "P1", 10);
        // On the second run the source has 10 - 6 = 4 left and the first target has 0, so only the
        // new target of 10 matches, and it takes 4.
        writeOff(srcId);
        DynamicObjectCollection entries = recordEntries(srcId);
        // Rows are ordered by record id, so the new record's row comes second.
        assertEquals(2, entries.size());
        DynamicObject second = entries.get(1);
        assertEquals(tgt2Id, second.getLong("assbillid"));
        assertEquals(0, new BigDecimal("4").compareTo(second.getBigDecimal("qty")));
    }

    @Test
    void mainAssistRecordsPairOneMainRowWithEachMatchedRowAndShareTheRelationSeq() {
        // Project P7: the source's 10 covers targets of 6 and 3, and each match becomes its own
        // main/assist record.
        long srcId = bill(SRC, "P7", 10);
        long tgtId = bill(TGT, "P7", 6);
        long tgt2Id = bill(TGT, "P7", 3);

        // submit triggers the type that writes MA_RECORD.
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(srcId), SRC, "submit");

        // Ordering by id puts the record for the 6 target first.
        DynamicObjectCollection records = QueryServiceHelper.query(MA_RECORD, "id,verifyseq,verifybaseqty,verifyrelation,"
            + "entry.e_billid as e_billid,entry.e_verifybaseqty as e_verifybaseqty", new QFilter("billid", "=", srcId).toArray(), "id");
        assertEquals(2, records.size());
        assertEquals(tgtId, records.get(0).getLong("e_billid"));
        assertEquals(tgt2Id, records.get(1).getLong("e_billid"));
        for (int i = 0; i < 2; i++) {
            BigDecimal qty = new BigDecimal(i == 0 ? "6" : "3");
            assertEquals(0, qty.compareTo(records.get(i).getBigDecimal("verifybaseqty")));
            assertEquals(0, qty.compareTo(records.get(i).getBigDecimal("e_verifybaseqty")));
            // Every record has relation single.
            assertEquals("single", records.get(i).getString("verifyrelation"));
            // 核销同一发起单分录的记录共用首张记录的关系号
            assertEquals(records.get(0).getString("id"), records.get(i).getString("verifyseq"));
        }
    }

    @Test
    void upDownRecordHasOneRowPerWrittenOffRowWithTheMainRowFirst() {
        // Project P8: a source of 4 against a target of 9 writes off 4, and both sides appear as
        // entry rows in entry.seq order.
        long srcId = bill(SRC, "P8", 4);
        long tgtId = bill(TGT, "P8", 9);

        // save triggers the type that writes UD_RECORD.
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(srcId), SRC, "save");

        DynamicObjectCollection entries = QueryServiceHelper.query(UD_RECORD, "entry.billid as billid,entry.qty as qty",
            new QFilter("entry.billid", "in", new Long[] {srcId, tgtId}).toArray(), "entry.seq");
        assertEquals(2, entries.size());
        assertEquals(srcId, entries.get(0).getLong("billid"));
        assertEquals(tgtId, entries.get(1).getLong("billid"));
        assertEquals(0, new BigDecimal("4").compareTo(entries.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("4").compareTo(entries.get(1).getBigDecimal("qty")));
    }

    @Test
    void wholeWriteOffIsSplitIntoOneRecordPerMatchedBillQty() {
        // A fourth type, also on UD_RECORD but triggered by wholeaudit. Its scheme set is reloaded
        // with only sub_whole so that flag can be switched on for the first sub-entry row.
        long wholeTypeId = saveType(srcAliasId, tgtAliasId, UD_RECORD, "entry.billno", "wholeaudit", null, null, null);
        DynamicObject schemeSet = BusinessDataServiceHelper.load("msmod_schemeset", "msmod_scheme_bill.subentryentity.sub_whole",
            new QFilter("writeofftype", "=", wholeTypeId).toArray())[0];
        schemeSet.getDynamicObjectCollection("msmod_scheme_bill").get(0).getDynamicObjectCollection("subentryentity").get(0)
            .set("sub_whole", true);
        save(schemeSet);
        // 核销记录按匹配单（不是首个队列）的单据类型与核销数量分组
        DynamicObject recordGroup = basedata("msmod_recordfieldgroup", "wftype", wholeTypeId);
        recordGroup.set("groupbill", tgtAliasId);
        recordGroup.getDynamicObjectCollection("entryentity").addNew().set("recordfield", "billtype");
        recordGroup.getDynamicObjectCollection("entryentity").addNew().set("recordfield", "qty");
        save(recordGroup);
        // Project P6: a source of 10 against targets of 4 and 6. Grouping by the target's bill
        // type and quantity yields one record per target.
        long srcId = bill(SRC, "P6", 10);
        long tgt1Id = bill(TGT, "P6", 4);
        long tgt2Id = bill(TGT, "P6", 6);

        new ReactWriteOffTask().startWriteOff(Collections.singletonList(srcId), SRC, "wholeaudit");

        DynamicObjectCollection rows = QueryServiceHelper.query(UD_RECORD, "id,entry.billid as billid,entry.qty as qty",
            new QFilter("entry.billid", "in", new Long[] {srcId, tgt1Id, tgt2Id}).toArray());
        // Two distinct record ids across all rows.
        assertEquals(2, rows.stream().map(r -> r.get("id")).distinct().count());
        // Quantities are summed per bill across both records: the source's 10 is spread over them,
        // while the targets show 4 and 6.
        Map<Long, BigDecimal> qtys = rows.stream().collect(Collectors.toMap(r -> r.getLong("billid"), r -> r.getBigDecimal("qty"),
            BigDecimal::add));
        assertEquals(Arrays.asList(10, 4, 6), Arrays.asList(qtys.get(srcId).intValue(), qtys.get(tgt1Id).intValue(),
            qtys.get(tgt2Id).intValue()));
    }

    @Test
    void unmatchedBillLeavesNoRecordAndLogsErrorTypeB() {
        // No target has project P9.
        long srcId = bill(SRC, "P9", 3);

        writeOff(srcId);

        assertTrue(recordEntries(srcId).isEmpty());
        // srcbillid_tag is searched with like on the id text.
        DynamicObjectCollection logs = QueryServiceHelper.query("msmod_wf_nlog", "errortype,srcbillid_tag",
            new QFilter("srcbillid_tag", "like", "%" + srcId + "%").toArray());
        assertEquals(1, logs.size());
        assertEquals("B", logs.get(0).getString("errortype"));
    }

    @Test
    void concurrentWriteOffOverTheBillQuantityIsRejected() {
        // Project P5: the write-off would take 8 from the source's 10. The plugin adds a
        // concurrent snapshot of 5 on the same row, and 8 + 5 = 13 exceeds 10, so the write-back
        // check throws.
        long srcId = bill(SRC, "P5", 10);
        bill(TGT, "P5", 8);

        // The static field switches the plugin on for the audit type only, and finally clears it
        // so later tests are not affected.
        ConcurrentSnapshotPlugin.typeId = typeId;
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> writeOff(srcId));
            assertTrue(e.getMessage().contains("核销反写超额校验失败"), e.getMessage());
        } finally {
            ConcurrentSnapshotPlugin.typeId = null;
        }

        // The failed run saved no record.
        assertTrue(recordEntries(srcId).isEmpty());
        // 本次核销的快照已删除，只剩并发核销的快照
        DynamicObjectCollection snapShots = QueryServiceHelper.query("msmod_wf_sp", "qty",
            new QFilter("verifybillid", "=", srcId).toArray());
        // The plugin saved its snapshot in a transaction of its own, which is why it outlives the
        // failed write-off.
        assertEquals(1, snapShots.size());
        assertEquals(0, new BigDecimal("5").compareTo(snapShots.get(0).getBigDecimal("qty")));
        // A write-off rejected this way logs error type C.
        assertEquals("C", QueryServiceHelper.queryOne("msmod_wf_nlog", "errortype",
            new QFilter("srcbillid_tag", "like", "%" + srcId + "%").toArray()).getString("errortype"));
    }

    /**
     * 测试扩展插件（SCMC_WRITEOFF_CHECK）：核销记录生成时模拟一笔并发核销，为记录主方分录另存 5 的核销快照
     */
    public static class ConcurrentSnapshotPlugin implements IWriteOffCheckPlugin {

        /**
         * Null keeps the plugin inactive.
         */
        static Long typeId;

        @Override
        public Set<Long> getWriteOffTypeIds() {
            // Returns null while unset; otherwise only the one type.
            return typeId == null ? null : Collections.singleton(typeId);
        }

        @Override
        public boolean check(DynamicObject recordBill) {
            // Takes entry row 0 and copies its bill type, bill id and entry id, so the snapshot
            // lands on the same bill row the record writes back.
            DynamicObject entry = recordBill.getDynamicObjectCollection("entry").get(0);
            DynamicObject snapShot = BusinessDataServiceHelper.newDynamicObject("msmod_wf_sp");
            snapShot.set("verifyform", entry.get("billtype"));
            snapShot.set("verifybillid", entry.get("billid"));
            snapShot.set("verifyentryid", entry.get("billentryid"));
            snapShot.set("entrysign", "billentry");
            snapShot.set("fieldkey", "billentry.qty");
            snapShot.set("qty", new BigDecimal("5"));
            // requiresNew commits the snapshot separately, so it survives when the write-off's
            // transaction is rolled back.
            try (TXHandle tx = TX.requiresNew()) {
                save(snapShot);
            }
            // Always returns true; the failure comes from the write-back check that follows, not
            // from this plugin.
            return true;
        }
    }

    /**
     * audit triggers the type that writes back both bills' quantities.
     */
    private static void writeOff(long srcId) {
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(srcId), SRC, "audit");
    }

    /**
     * Also asserts that exactly one entry row exists.
     */
    private static DynamicObject recordEntry(long srcId) {
        DynamicObjectCollection entries = recordEntries(srcId);
        assertEquals(1, entries.size());
        return entries.get(0);
    }

    private static DynamicObjectCollection recordEntries(long srcId) {
        // Selects record entries whose billid is the source, ordered by record id.
        return QueryServiceHelper.query(RECORD, "entry.billid as billid,entry.qty as qty,entry.assbillid as assbillid,"
            + "entry.assqty as assqty,entry.mainwfinfo_tag as mainwfinfo_tag", new QFilter("entry.billid", "=", srcId).toArray(), "id");
    }
}
