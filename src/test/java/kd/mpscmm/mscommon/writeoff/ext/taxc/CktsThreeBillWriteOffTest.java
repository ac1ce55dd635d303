/*
 * Sets up the foreign-trade export refund three-bill type. The declaration starts the write-off
 * and is matched by goods name with a special input invoice and a VAT invoice, with quantities
 * converted between tonnes and kilograms. The static helpers build units, exchange cost limits,
 * the write-back rule, the bills and the type itself, and the manufacturer test in the same
 * package calls them too. The tests check the matched quantities, the write-back and its reversal,
 * and the refusal of an exchange cost above the limit.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.WfTestData;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/**
 * 出口退税（外贸企业）三单匹配：报关单按单位换算与进项专票、发票核销，换汇成本超限不核销，反写并反核销恢复报关单未核销数量
 */
class CktsThreeBillWriteOffTest {

    static final String EXPORT = "tdm_export_declaration";

    private static final String RECORD = "mstest_cktsrecord";

    /**
     * Set by units() and used as the trade unit and first unit of every declaration; it stays null
     * until units() runs.
     */
    private static DynamicObject kg;

    @BeforeAll
    static void saveType() {
        units();
        // The declaration maps its unit from its trade unit, plus bill date and exchange cost. Its
        // quantity is a dynamic qty field, since "qty" has no dot.
        long[] aliases = saveType(WriteOffTypeIdConst.HXLB_WMQY_SDPP, 1509999024349125700L, RECORD, "ckts_wf",
            new Object[][] {{EXPORT, 1509999024349125632L, "qty", "entry.unit", "entryentity.tradeunit",
                "entry.billdate", "billdate", "hhcb", "entryentity.hhcb"},
                {"rim_inv_special", 1509999024349125633L, "qty"}, {"sim_vatinvoice", 1509999024349125634L, "qty"}},
            new String[] {"entryentity.goodsname", "items.goodsname"});
        // aliases[0] is the declaration's alias, because the declaration is first in the bills
        // array.
        writeBack(WriteOffTypeIdConst.HXLB_WMQY_SDPP, aliases[0]);
    }

    /**
     * 计量单位千克、吨（1 吨 = 1000 千克）与换汇成本上下限 5~8，同一次运行只建一次
     */
    static synchronized void units() {
        // The kg check means repeated calls from both test classes create the units and limits
        // only once; synchronized stops two concurrent calls from both passing the check.
        if (kg != null) {
            return;
        }
        kg = unit("千克");
        DynamicObject ton = unit("吨");
        // Converts tonnes to kilograms as 1000 / 1.
        DynamicObject conv = basedata("bd_measureunitconv", "srcmuid", ton);
        conv.set("desmuid", kg);
        conv.set("numerator", new BigDecimal(1000));
        conv.set("denominator", BigDecimal.ONE);
        save(conv);
        // Upper limit 8 and lower limit 5 for the exchange cost, stored as assist data keyed by
        // number.
        assist("hhcbsx", "换汇成本上限", "8");
        assist("hhcbxx", "换汇成本下限", "5");
    }

    /**
     * 核销记录数量累加反写到报关单分录的已核销数量
     */
    static void writeBack(long typeId, long exportAliasId) {
        // One rule row tied to the declaration alias; the two "0" codes are passed as they stand.
        DynamicObject writeBack = basedata("msmod_rewriterule", "writeofftype", typeId);
        DynamicObject rule = writeBack.getDynamicObjectCollection("entryentity").addNew();
        rule.set("wfbillalias", exportAliasId);
        // The record's entry.qty is written into the declaration entry's writeoffqty.
        rule.set("sourcecolumn", "entryentity.writeoffqty");
        rule.set("recordcolumn", "entry.qty");
        rule.set("assigntype", "0");
        rule.set("writebacktype", "0");
        save(writeBack);
    }

    @Test
    void declarationIsMatchedWithInvoicesInItsUnitAndItsUnwrittenQtyWrittenBackAndRestored() {
        String goods = "G" + System.nanoTime();
        // Exchange cost 6.5 lies within 5~8, so the write-off proceeds.
        DynamicObject export = export(goods, "6.5");
        DynamicObject rim = invoice("rim_inv_special", goods, 2);
        DynamicObject sim = invoice("sim_vatinvoice", goods, 5);

        // Only the declaration id is passed; the invoices are reached through the goods name
        // condition.
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(export.getPkValue()), EXPORT, "ckts_wf");

        // 报关单 3000 千克，专票 2 吨、发票 5 吨：按 2000 千克核销，发票拆出 2 吨
        Map<Object, BigDecimal> qty = new HashMap<>(4);
        Map<Object, String> units = new HashMap<>(4);
        // Reads every record row for the three bills, and each must have type "lchx".
        for (DynamicObject row : QueryServiceHelper.query(RECORD, "entry.billid as billid,entry.qty as qty,entry.unit.name as unit,type",
            new QFilter("entry.billid", "in", new Object[] {export.getPkValue(), rim.getPkValue(), sim.getPkValue()}).toArray())) {
            qty.put(row.get("billid"), row.getBigDecimal("qty"));
            units.put(row.get("billid"), row.getString("unit"));
            assertEquals("lchx", row.getString("type"));
        }
        // The declaration's 3000 kg is limited by the 2-tonne special invoice, so 2000 kg is
        // written off, and the VAT invoice gives up 2 of its 5 tonnes.
        assertEquals(0, new BigDecimal(2000).compareTo(qty.get(export.getPkValue())), qty.toString());
        assertEquals(0, new BigDecimal(2).compareTo(qty.get(rim.getPkValue())), qty.toString());
        assertEquals(0, new BigDecimal(2).compareTo(qty.get(sim.getPkValue())), qty.toString());
        // Units stay per bill: the declaration row is in kilograms, the invoice row in tonnes.
        assertEquals("千克", units.get(export.getPkValue()));
        assertEquals("吨", units.get(sim.getPkValue()));
        // 3000 - 2000 = 1000 is left unwritten after the write-back.
        assertEquals(0, new BigDecimal(1000).compareTo(unwrittenQty(export)));

        // records[0] is taken as the single record that covers the declaration.
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, "id",
            new QFilter("entry.billid", "=", export.getPkValue()).toArray());
        // The reversal runs in its own new transaction, which try-with-resources closes.
        try (TXHandle tx = TX.requiresNew()) {
            // The record is reloaded with its full entity type, because the first load selected
            // only id.
            ReverseWriteOffEngine.execute(BusinessDataServiceHelper.load(
                new Object[] {records[0].getPkValue()}, records[0].getDataEntityType()), null, null);
        }
        // The reversal restores all 3000 kg.
        assertEquals(0, new BigDecimal(3000).compareTo(unwrittenQty(export)));
    }

    @Test
    void recordWhoseExchangeCostIsOutOfTheLimitsIsRefused() {
        String goods = "G" + System.nanoTime();
        // 9 is above the upper limit of 8, so the write-off is refused.
        DynamicObject export = export(goods, "9");
        invoice("rim_inv_special", goods, 2);
        invoice("sim_vatinvoice", goods, 5);

        KDBizException e = assertThrows(KDBizException.class, () -> new ReactWriteOffTask()
            .startWriteOff(Collections.singletonList(export.getPkValue()), EXPORT, "ckts_wf"));
        assertEquals("核销失败，换汇成本计算超出限制。", e.getMessage());
        // No record remains for the declaration after the refusal.
        assertEquals(0, QueryServiceHelper.query(RECORD, "id", new QFilter("entry.billid", "=", export.getPkValue()).toArray()).size());
    }

    static DynamicObject export(String goods, String hhcb) {
        // A fresh org for each declaration, so the system parameter below applies only to it.
        DynamicObject org = save(basedata("bos_org", "number", "org-" + System.nanoTime()));
        // Sets the tcetr parameter hhcbkz to byrelation for that org.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
        param.set("appid", "tcetr");
        param.set("org", org);
        param.set("paramkey", "hhcbkz");
        param.set("paramvalue", "byrelation");
        save(param);
        DynamicObject bill = bill(EXPORT, org);
        bill.set("billdate", new java.util.Date());
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("goodsname", goods);
        // Trade and first units are both kilograms at 3000, and unwriteoffqty starts at 3000, the
        // value the assertions compare against.
        row.set("tradeunit", kg);
        row.set("tradeqty", new BigDecimal(3000));
        row.set("firstunit", kg);
        row.set("firstunitqty", new BigDecimal(3000));
        row.set("unwriteoffqty", new BigDecimal(3000));
        row.set("mylaj", new BigDecimal(500));
        // hhcb is parsed from a string, so a value such as "6.5" is kept exact.
        row.set("hhcb", new BigDecimal(hhcb));
        return save(bill);
    }

    static DynamicObject invoice(String entity, String goods, int num) {
        DynamicObject bill = bill(entity, null);
        DynamicObject row = bill.getDynamicObjectCollection("items").addNew();
        row.set("goodsname", goods);
        // The invoice unit is stored as a name string rather than a unit reference.
        row.set("unit", "吨");
        row.set("num", new BigDecimal(num));
        return save(bill);
    }

    /**
     * Returns an unsaved bill with a unique billno and status "C"; org may be null, as it is for
     * invoices.
     */
    static DynamicObject bill(String entity, DynamicObject org) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", entity + "-" + System.nanoTime());
        bill.set("billstatus", "C");
        bill.set("org", org);
        return bill;
    }

    static BigDecimal unwrittenQty(DynamicObject export) {
        // Reads the declaration entry's unwritten quantity; declarations built here have a single
        // entry.
        return QueryServiceHelper.queryOne(EXPORT, "entryentity.unwriteoffqty as qty",
            new QFilter("id", "=", export.getPkValue()).toArray()).getBigDecimal("qty");
    }

    private static DynamicObject unit(String name) {
        DynamicObject unit = basedata("bd_measureunits", "name", name);
        unit.set("status", "C");
        return save(unit);
    }

    private static void assist(String number, String classType, String value) {
        DynamicObject assist = basedata("tpo_tcvat_assist", "number", number);
        assist.set("classtype", classType);
        DynamicObject row = assist.getDynamicObjectCollection("entryentity").addNew();
        // Stores the limit in fvalue1 with fstatus1 "1" and a start date at the epoch.
        row.set("fvalue1", value);
        row.set("fstatus1", "1");
        row.set("startdate", new java.util.Date(0));
        save(assist);
    }

    /**
     * 预置id的核销类别：bills[i] = {单据, 核销单据分录id, 主字段插件字段 (, 记录字段, 单据字段)...}，bills[0] 为发起单；
     * 每对按 conditions（发起单字段, 匹配单字段）相等匹配，没有条件时由匹配插件匹配
     *
     * @return 各单据的核销单据别名id
     */
    static long[] saveType(long typeId, long ruleId, String record, String op, Object[][] bills, String[]... conditions) {
        // The type is saved under the given id with writeofftype "A".
        DynamicObject wfType = basedata("msmod_writeofftype", "writeoffrecordbill", record);
        wfType.set("id", typeId);
        wfType.set("writeofftype", "A");
        // aliasIds keeps the order of bills, so callers index it the same way.
        long[] aliasIds = new long[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject mapping = basedata("sbs_billfieldmapping", "targetbill", record);
            mapping.set("sourcebill", bills[i][0]);
            // From index 3 on, the row holds record field and bill field pairs; index 1 is the
            // entry id and index 2 the main field.
            for (int c = 3; c < bills[i].length; c += 2) {
                DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
                column.set("targetobjcol", bills[i][c]);
                column.set("sourcebillcol", bills[i][c + 1]);
            }
            // Each bill gets its own alias, whose id goes onto the bill entry and into the scheme.
            aliasIds[i] = save(basedata("msmod_wfbillalias", "wfbill", bills[i][0])).getLong("id");
            DynamicObject billEntry = wfType.getDynamicObjectCollection("writeoffbillentry").addNew();
            billEntry.set("id", bills[i][1]);
            billEntry.set("wfbillalias", aliasIds[i]);
            billEntry.set("writeoffbilltype", bills[i][0]);
            billEntry.set("isinvolved", true);
            billEntry.set("wfmapping", save(mapping).getLong("id"));
            DynamicObject field = billEntry.getDynamicObjectCollection("wffieldsubentry").addNew();
            // 带分录前缀的为单据字段，否则为主字段插件的动态字段
            boolean isField = ((String) bills[i][2]).contains(".");
            field.set("valuemethod", isField ? "A" : "C");
            field.set(isField ? "writeofffieldkey" : "wffieldplugin", bills[i][2]);
            field.set("writeoffcalcfield", true);
        }
        save(wfType);

        // The scheme takes every alias with the given op and conditions.
        WfTestData.saveScheme(typeId, ruleId, aliasIds, op, conditions);
        return aliasIds;
    }
}
