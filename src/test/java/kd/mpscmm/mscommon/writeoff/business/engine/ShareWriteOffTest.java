/*
 * Runs a share write-off from start to finish and checks the records it writes. The setup saves a
 * write-off type between a source alias and a target alias, a write-back rule, and a share rule
 * whose values are read from the target quantity. It also saves a match rule on project, a scheme,
 * and a scheme set bound to the operation "sharesubmit". One source bill of 90 and two target
 * bills of 1 and 2, all on project S1, then go through ReactWriteOffTask. The test expects three
 * record rows and expects the source quantity to drop to zero.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.bill;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.matchRule;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.scheme;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.schemeSet;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.wfType;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.writeBackRule;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;

/**
 * 分摊核销：发起单数量按分摊规则（分子、分母取匹配单数量）分摊到匹配的各行
 */
class ShareWriteOffTest {

    private static final String SRC = "mstest_wfsrc";

    private static final String TGT = "mstest_wftgt";

    private static final String RECORD = "mstest_wfudrecord";

    @Test
    void sourceQuantityIsSharedOverMatchedRowsInProportion() {
        long srcAlias = alias(SRC);
        long tgtAlias = alias(TGT);
        DynamicObject type = wfType(RECORD, "entry.billno", "billentry.qty", srcAlias, tgtAlias);
        // 匹配单不设主字段，按分摊规则的分子取值
        type.getDynamicObjectCollection("writeoffbillentry").get(1).getDynamicObjectCollection("wffieldsubentry").clear();
        long typeId = save(type).getLong("id");
        DynamicObject writeBack = basedata("msmod_rewriterule", "writeofftype", typeId);
        // Maps the source bill's billentry.qty to the record's entry.qty for srcAlias. The final
        // check that the source quantity is zero is the only place this rule is observed.
        writeBackRule(writeBack, srcAlias, "billentry.qty", "entry.qty", "1");
        save(writeBack);
        DynamicObject shareRule = basedata("msmod_sharerule", "writeofftype", typeId);
        DynamicObject shareBill = shareRule.getDynamicObjectCollection("entryentity").addNew();
        shareBill.set("wfbillalias", srcAlias);
        // Adds two share sub-rows that differ only in shareweight ("0" and "1"). Both read
        // billentry.qty from the target alias with value method "A" and match type "0".
        for (String weight : new String[] {"0", "1"}) {
            DynamicObject share = shareBill.getDynamicObjectCollection("subentryentity").addNew();
            share.set("shareweight", weight);
            share.set("valuemethod", "A");
            share.set("sharebillfieldkey", "billentry.qty");
            share.set("sharewfbillalias", tgtAlias);
            share.set("sharedembillmatchtype", "0");
        }
        // The match rule is saved first because the scheme needs its id. The scheme is matched on
        // project, so all three bills below must share a project to land in one group.
        DynamicObject scheme = scheme(typeId, save(matchRule(typeId, srcAlias, tgtAlias, "project")).getLong("id"));
        // The share rule has to be attached before the scheme is saved on the next line, or the
        // saved scheme would not reference it.
        scheme.set("sharerule", save(shareRule).getLong("id"));
        // Binds the scheme to srcAlias under the operation "sharesubmit", which is the operation
        // string startWriteOff passes below.
        save(schemeSet(typeId, srcAlias, "sharesubmit", save(scheme).getLong("id")));

        // The second argument is the project, so all three bills use S1. The target quantities 1
        // and 2 set the share ratio.
        long srcId = bill(SRC, "S1", 90);
        long tgt1 = bill(TGT, "S1", 1);
        long tgt2 = bill(TGT, "S1", 2);

        new ReactWriteOffTask().startWriteOff(Collections.singletonList(srcId), SRC, "sharesubmit");

        // 发起单 90 按匹配行数量 1:2（分母为候选队列数量合计 3）分摊，记录分摊标准，发起单扣减已分摊数
        DynamicObjectCollection entries = QueryServiceHelper.query(RECORD, "sharestandard,entry.billid as billid,entry.qty as qty",
            new QFilter("writeofftypeid", "=", typeId).toArray(), "entry.seq");
        // One row for the source and one for each matched target. Sorting by entry.seq gives the
        // source row first, then the targets in creation order, which is the order the arrays
        // below rely on.
        assertEquals(3, entries.size());
        long[] billIds = {srcId, tgt1, tgt2};
        // Expected values: the source keeps 90, the first target gets 90 × 1/3 = 30, and the
        // second gets 90 × 2/3 = 60.
        String[] qtys = {"90", "30", "60"};
        for (int i = 0; i < 3; i++) {
            assertEquals("billentry.qty", entries.get(i).getString("sharestandard"));
            assertEquals(billIds[i], entries.get(i).getLong("billid"));
            // The test compares with compareTo because the stored decimal scale may differ from
            // that of the literal.
            assertEquals(0, new BigDecimal(qtys[i]).compareTo(entries.get(i).getBigDecimal("qty")));
        }
        // All 90 has been shared out, so after write-back the source bill's quantity reads zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(QueryServiceHelper.queryOne(SRC, "billentry.qty as qty",
            new QFilter("id", "=", srcId).toArray()).getBigDecimal("qty")));
    }

    /**
     * Saves a bill-alias basedata record for the entity and returns its id, which the type, the
     * rules and the scheme set all reference.
     */
    private static long alias(String entity) {
        DynamicObject alias = basedata("msmod_wfbillalias", "wfbill", entity);
        // 分摊规则按单据别名编码取单据
        alias.set("number", entity);
        return save(alias).getLong("id");
    }
}
