/*
 * Sets up the estimated-fee share write-off type with a share rule that takes its weights from two
 * bills. It then builds an estimated payable whose estimate record already lists two cost records,
 * each pointing at its own purchase in-bill. Finally it runs the write-off and reads the shared
 * quantity back for each cost record. The share rule is attached to the type's scheme before any
 * bill is created, so the audit operation sees it.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.FeeShareInvokeCalPluginTest.addRow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;

/**
 * 暂估费用分摊按分摊规则分摊：分子取成本记录实际成本，分母取成本记录业务单据（第三方单据采购入库单）的数量合计
 */
class EstFeeShareDenominatorTest {

    private static final String RECORD = "cal_feeshare_newrecord";

    @Test
    void estimateIsSharedOverItsCostRecordsByTheMatchedInBillsQuantity() {
        long typeId = WriteOffTypeIdConst.HXLB_ESTFEE_SHARE;
        // aliases[0] is the payable's alias and aliases[1] the cost record's, in the order of the
        // bill array. Both are reused by the share rule and its match condition below.
        long[] aliases = ScmcTestData.saveType(typeId, WriteOffTypeIdConst.PPGZ_EST_SHARE_PLUGIN_MATCH, RECORD, "audit_estshare",
            new String[][] {{"ap_busbill", "entry.e_amount"}, {"cal_costrecord_subentity", "entry.actualcost"}});
        // 分摊规则按单据别名编码取单据
        DynamicObject costAlias = BusinessDataServiceHelper.loadSingle(aliases[1], "msmod_wfbillalias");
        // The rule looks bills up by alias number, so the cost record alias gets the bill key as
        // its number; the in-bill alias below gets the same treatment.
        costAlias.set("number", "cal_costrecord_subentity");
        save(costAlias);
        DynamicObject inAlias = basedata("msmod_wfbillalias", "wfbill", "im_purinbill");
        inAlias.set("number", "im_purinbill");
        long inAliasId = save(inAlias).getLong("id");
        DynamicObject shareRule = basedata("msmod_sharerule", "writeofftype", typeId);
        DynamicObject shareBill = shareRule.getDynamicObjectCollection("entryentity").addNew();
        shareBill.set("wfbillalias", aliases[0]);
        // Each row is {share weight, alias id, field key}: weight "0" reads the cost record's
        // actual cost and weight "1" reads the in-bill entry quantity, giving the numerator and
        // denominator named in the class comment.
        Object[][] shares = {{"0", aliases[1], "entry.actualcost"}, {"1", inAliasId, "billentry.qty"}};
        for (Object[] values : shares) {
            DynamicObject share = shareBill.getDynamicObjectCollection("subentryentity").addNew();
            share.set("shareweight", values[0]);
            share.set("valuemethod", "A");
            share.set("sharewfbillalias", values[1]);
            share.set("sharebillfieldkey", values[2]);
            share.set("sharedembillmatchtype", "0");
        }
        // Joins a cost record to its in-bill where cost record bizbillid equals in-bill id.
        // Without it the denominator could not reach the in-bills' quantities.
        DynamicObject match = shareBill.getDynamicObjectCollection("matchconditionentity").addNew();
        match.set("srcwfbillalias", aliases[1]);
        match.set("tgtwfbillalias", inAliasId);
        match.set("srcbillfieldkey", "bizbillid");
        match.set("targetbillfieldkey", "id");
        // Looks up the id of this type's scheme first and then loads it in full; queryOne relies
        // on saveType having saved exactly one scheme for the type.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("msmod_scheme", "id",
            new QFilter("writeofftype", "=", typeId).toArray()).get("id"), "msmod_scheme");
        scheme.set("sharerule", save(shareRule).getLong("id"));
        save(scheme);

        DynamicObject estimate = bill("ap_busbill", new Object[] {"e_expenseitem", 7L, "e_amount", 30});
        DynamicObject estRecord = BusinessDataServiceHelper.newDynamicObject(RECORD);
        // The estimate row carries calentryid 0 because it is not a cost record.
        addRow(estRecord, estimate, 0L);
        DynamicObject[] costs = new DynamicObject[2];
        // Each pair is {actualcost, in-bill qty}, so the in-bill quantities total 200 + 100 = 300
        // for the denominator.
        int[][] costAndInQty = {{100, 200}, {50, 100}};
        for (int i = 0; i < costs.length; i++) {
            costs[i] = bill("cal_costrecord_subentity", new Object[] {"actualcost", costAndInQty[i][0]});
            // A separate in-bill is created for each cost record, and only its primary key is
            // stored in bizbillid, which the match condition compares with the in-bill id.
            costs[i].set("bizbillid", bill("im_purinbill", new Object[] {"qty", costAndInQty[i][1]}).getPkValue());
            addRow(estRecord, save(costs[i]), entryId(costs[i], 0));
        }
        save(estRecord);

        writeOff(estimate, "audit_estshare");

        // 30 按实际成本 100、50 与入库数量合计 300 分摊为 10、5（按候选成本记录合计 150 则为 20、10）
        Map<Long, BigDecimal> shared = new HashMap<>(4);
        // Rows of this type are keyed by bill id; only the two cost record rows are asserted.
        for (DynamicObject row : QueryServiceHelper.query(RECORD, "entry.billid as billid,entry.qty as qty",
            new QFilter("writeofftypeid", "=", typeId).toArray())) {
            shared.put(row.getLong("billid"), row.getBigDecimal("qty"));
        }
        // compareTo ignores scale, so 10 and 10.00 both pass. Example: 30 × 100 / 300 = 10.
        assertEquals(0, BigDecimal.TEN.compareTo(shared.get((Long) costs[0].getPkValue())));
        assertEquals(0, new BigDecimal(5).compareTo(shared.get((Long) costs[1].getPkValue())));
    }
}
