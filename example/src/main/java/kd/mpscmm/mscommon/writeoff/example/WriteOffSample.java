package kd.mpscmm.mscommon.writeoff.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例数据：采购收货单（im_purreceivebill）与采购发票（ap_invoice）按物料核销未核销数量的核销类别，
 * 上下游核销记录 ap_purwfrecord，匹配规则、方案、方案设置（收货单在给定操作上触发）与各单据的反写规则（未核销数量扣减、已核销数量累加），
 * 以及已审核单据和后台核销任务。示例程序与测试共用。
 */
public class WriteOffSample {

    public static final String RECEIPT = "im_purreceivebill";

    public static final String INVOICE = "ap_invoice";

    public static final String RECORD = "ap_purwfrecord";

    /** 核销类别id **/
    public final long typeId;

    private WriteOffSample(long typeId) {
        this.typeId = typeId;
    }

    /**
     * 保存核销配置
     *
     * @param op 收货单触发流程核销的操作
     * @param generated 自动生成的单据（由收货单按默认转换规则下推，与收货单一起核销），null 表示不生成
     */
    public static WriteOffSample create(String op, String generated) {
        long receiptAlias = alias(RECEIPT);
        long invoiceAlias = alias(INVOICE);
        DynamicObject mapping = basedata("sbs_billfieldmapping");
        mapping.set("targetbill", RECORD);
        DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
        column.set("targetobjcol", "entry.billno");
        column.set("sourcebillcol", "billno");
        long mappingId = save(mapping).getLong("id");

        DynamicObject wfType = basedata("msmod_writeofftype");
        wfType.set("name", "采购收货与发票核销");
        wfType.set("writeofftype", "A");
        wfType.set("writeoffrecordbill", RECORD);
        DynamicObject receiptConfig = billConfig(wfType, receiptAlias, mappingId);
        billConfig(wfType, invoiceAlias, mappingId);
        List<Long> aliases = new ArrayList<>(Arrays.asList(receiptAlias, invoiceAlias));
        if (generated != null) {
            long generatedAlias = alias(generated);
            aliases.add(generatedAlias);
            DynamicObject botp = receiptConfig.getDynamicObjectCollection("botpsubentry").addNew();
            botp.set("targetwfbillalias", generatedAlias);
            botp.set("isneedgenerate", true);
            billConfig(wfType, generatedAlias, mappingId).set("isautogenerate", true);
        }
        long typeId = save(wfType).getLong("id");

        DynamicObject matchRule = basedata("msmod_matchrule");
        matchRule.set("writeofftype", typeId);
        DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
        relation.set("srcbilltype", receiptAlias);
        relation.set("targetbilltype", invoiceAlias);
        DynamicObject condition = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
        condition.set("srcbillfieldkey", "billentry.material");
        condition.set("targetbillfieldkey", "billentry.material");
        condition.set("comparison", "=");
        save(matchRule);

        DynamicObject scheme = basedata("msmod_scheme");
        scheme.set("name", "按物料核销");
        scheme.set("writeofftype", typeId);
        scheme.set("matchrule", matchRule.getLong("id"));
        long schemeId = save(scheme).getLong("id");

        DynamicObject schemeSet = basedata("msmod_schemeset");
        schemeSet.set("writeofftype", typeId);
        DynamicObject schemeBill = schemeSet.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        schemeBill.set("writeoffbill", receiptAlias);
        schemeBill.set("writeoffop", op);
        schemeBill.getDynamicObjectCollection("subentryentity").addNew().set("sub_wf_scheme", schemeId);
        save(schemeSet);

        DynamicObject writeBack = basedata("msmod_rewriterule");
        writeBack.set("writeofftype", typeId);
        for (long aliasId : aliases) {
            writeBackRule(writeBack, aliasId, "billentry.unverifyqty", "1");
            writeBackRule(writeBack, aliasId, "billentry.verifiedqty", "0");
        }
        save(writeBack);
        return new WriteOffSample(typeId);
    }

    /**
     * 保存已审核单据，每行一个物料及数量，未核销数量等于数量
     *
     * @param rows 物料、数量交替
     */
    public static DynamicObject saveBill(String entity, String billNo, Object... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", rows[i]);
            row.set("qty", new BigDecimal(rows[i + 1].toString()));
            row.set("unverifyqty", row.getBigDecimal("qty"));
            row.set("verifiedqty", BigDecimal.ZERO);
        }
        return save(bill);
    }

    /**
     * 加入待执行的后台核销任务（msmod_wf_backwftask）
     */
    public static long addTask(String entity, Object billId, String op) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("msmod_wf_backwftask");
        task.set("billentity", entity);
        task.set("billid", billId);
        task.set("billop", op);
        task.set("excuetetype", "A");
        return save(task).getLong("id");
    }

    private static DynamicObject billConfig(DynamicObject wfType, long aliasId, long mappingId) {
        DynamicObject billEntry = wfType.getDynamicObjectCollection("writeoffbillentry").addNew();
        billEntry.set("wfbillalias", aliasId);
        billEntry.set("isinvolved", true);
        billEntry.set("wfmapping", mappingId);
        DynamicObject field = billEntry.getDynamicObjectCollection("wffieldsubentry").addNew();
        field.set("writeofffieldkey", "billentry.unverifyqty");
        field.set("valuemethod", "A");
        field.set("writeoffcalcfield", true);
        return billEntry;
    }

    private static void writeBackRule(DynamicObject writeBack, long aliasId, String column, String type) {
        DynamicObject rule = writeBack.getDynamicObjectCollection("entryentity").addNew();
        rule.set("wfbillalias", aliasId);
        rule.set("sourcecolumn", column);
        rule.set("recordcolumn", "entry.qty");
        rule.set("assigntype", "0");
        rule.set("writebacktype", type);
    }

    private static long alias(String entity) {
        DynamicObject alias = basedata("msmod_wfbillalias");
        alias.set("wfbill", entity);
        return save(alias).getLong("id");
    }

    private static DynamicObject basedata(String entity) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", entity + "-" + System.nanoTime());
        obj.set("name", obj.getString("number"));
        if (obj.containsProperty("enable")) {
            obj.set("enable", true);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
