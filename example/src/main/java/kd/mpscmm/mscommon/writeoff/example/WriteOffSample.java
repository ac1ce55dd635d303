/*
 * Builds and saves a complete sample write-off setup for receipts against invoices, then supplies
 * helpers that save bills and queue background tasks to run against it. create saves the records
 * in dependency order: bill aliases first, then the write-off type that lists them, then the match
 * rule, scheme and scheme set, and finally the write-back rules. Each later record refers to ids
 * saved earlier, so that order cannot be changed. The public builders return unsaved objects, so
 * callers such as tests can adjust them before passing them to save. The typeId kept on the
 * returned instance is the id that every saved record points to.
 */
package kd.mpscmm.mscommon.writeoff.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例数据：采购收货单（im_purreceivebill）与采购发票（ap_invoice）按物料核销未核销数量的核销类别，
 * 上下游核销记录 ap_purwfrecord，匹配规则、方案、方案设置（收货单在给定操作上触发）与各单据的反写规则（未核销数量扣减、已核销数量累加），
 * 以及已审核单据和后台核销任务。示例程序与测试共用，测试也以其中各配置的构造方法组装别的核销类别。
 */
public class WriteOffSample {

    /**
     * Entity key of the bill that starts the write-off; create uses it as alias index 0.
     */
    public static final String RECEIPT = "im_purreceivebill";

    /**
     * Entity key of the matched bill; create uses it as alias index 1.
     */
    public static final String INVOICE = "ap_invoice";

    /**
     * Entity key of the record entity that wfType maps bill numbers into.
     */
    public static final String RECORD = "ap_purwfrecord";

    /** 核销类别id **/
    public final long typeId;

    /**
     * Instances only come from create, so typeId is always the id of a write-off type that has
     * already been saved.
     */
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
        // The alias order is relied on below: index 0 is the promoter in the match rule and scheme
        // set, and index 2 is the BOTP target. wfType adds its bill rows in this same order, so
        // row positions line up with alias positions.
        long[] aliases = generated == null ? new long[]{alias(RECEIPT), alias(INVOICE)}
                : new long[]{alias(RECEIPT), alias(INVOICE), alias(generated)};
        // Each participating bill gets billentry.unverifyqty as its main field, and each shares
        // one mapping that copies the bill's billno into the record's entry.billno.
        DynamicObject wfType = wfType(RECORD, "entry.billno", "billentry.unverifyqty", aliases);
        wfType.set("name", "采购收货与发票核销");
        if (generated != null) {
            // Row 0 is the receipt and row 2 is the generated bill, because wfType adds rows in
            // alias order. The receipt's BOTP sub-row targets the generated alias, and the
            // generated bill's row is flagged for auto-generation.
            DynamicObjectCollection billEntries = wfType.getDynamicObjectCollection("writeoffbillentry");
            DynamicObject botp = billEntries.get(0).getDynamicObjectCollection("botpsubentry").addNew();
            botp.set("targetwfbillalias", aliases[2]);
            botp.set("isneedgenerate", true);
            billEntries.get(2).set("isautogenerate", true);
        }
        // The type must be saved before anything else that follows, because every later record
        // stores this id.
        long typeId = save(wfType).getLong("id");

        // The single relation matches receipt rows to invoice rows when billentry.material is
        // equal on both sides.
        DynamicObject matchRule = save(matchRule(typeId, aliases[0], aliases[1], "billentry.material"));
        DynamicObject scheme = scheme(typeId, matchRule.getLong("id"));
        scheme.set("name", "按物料核销");
        // The scheme is saved inside the argument list so its id exists before the scheme set
        // refers to it. The scheme set ties the receipt alias and op to that scheme.
        save(schemeSet(typeId, aliases[0], op, save(scheme).getLong("id")));

        DynamicObject writeBack = basedata("msmod_rewriterule");
        writeBack.set("writeofftype", typeId);
        // Adds two rows per alias, both driven by the record's entry.qty, so three aliases give
        // six rows. Every bill is affected the same way: unverifyqty with type 1 and verifiedqty
        // with type 0.
        for (long aliasId : aliases) {
            writeBackRule(writeBack, aliasId, "billentry.unverifyqty", "entry.qty", "1");
            writeBackRule(writeBack, aliasId, "billentry.verifiedqty", "entry.qty", "0");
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
        // rows is read in pairs of material and quantity. An odd-length array makes rows[i + 1]
        // throw ArrayIndexOutOfBoundsException on its last pair.
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", rows[i]);
            // The quantity goes through toString, so an Integer 10, a String "10" or a Double 2.5
            // all become BigDecimal values. Text that is not numeric throws NumberFormatException.
            row.set("qty", new BigDecimal(rows[i + 1].toString()));
            // unverifyqty is copied from the qty just set, and verifiedqty starts at zero,
            // matching a bill that has not been written off yet.
            row.set("unverifyqty", row.getBigDecimal("qty"));
            row.set("verifiedqty", BigDecimal.ZERO);
        }
        return save(bill);
    }

    /**
     * 加入待执行的后台核销任务（msmod_wf_backwftask）
     */
    public static long addTask(String entity, Object billId, String op) {
        // Returns the saved task's id. The task holds only the entity key, bill id and op.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("msmod_wf_backwftask");
        task.set("billentity", entity);
        task.set("billid", billId);
        task.set("billop", op);
        task.set("excuetetype", "A");
        return save(task).getLong("id");
    }

    /**
     * 核销类别（未保存）：核销记录 record 以 mappedColumn 映射单据编号，每个单据别名一行参与单据，主字段 mainField
     */
    public static DynamicObject wfType(String record, String mappedColumn, String mainField, long... aliasIds) {
        // One mapping is saved first and its id is shared by every bill row added below. Calling
        // this therefore saves the mapping even though the type itself is returned unsaved.
        DynamicObject mapping = basedata("sbs_billfieldmapping");
        mapping.set("targetbill", record);
        DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
        column.set("targetobjcol", mappedColumn);
        column.set("sourcebillcol", "billno");
        long mappingId = save(mapping).getLong("id");

        DynamicObject wfType = basedata("msmod_writeofftype");
        wfType.set("writeofftype", "A");
        wfType.set("writeoffrecordbill", record);
        // One row is added per alias id, in argument order. With no alias ids the type has no bill
        // rows.
        for (long aliasId : aliasIds) {
            billConfig(wfType, aliasId, mainField).set("wfmapping", mappingId);
        }
        return wfType;
    }

    /**
     * 核销类别的一行参与单据，主字段 mainField 按值取数、参与核销计算
     */
    public static DynamicObject billConfig(DynamicObject wfType, long aliasId, String mainField) {
        // Each row gets exactly one field sub-row, for mainField. The row is returned so the
        // caller can set further columns, as wfType does with wfmapping.
        DynamicObject billEntry = wfType.getDynamicObjectCollection("writeoffbillentry").addNew();
        billEntry.set("wfbillalias", aliasId);
        billEntry.set("isinvolved", true);
        DynamicObject field = billEntry.getDynamicObjectCollection("wffieldsubentry").addNew();
        field.set("writeofffieldkey", mainField);
        field.set("valuemethod", "A");
        field.set("writeoffcalcfield", true);
        return billEntry;
    }

    /**
     * 匹配规则（未保存）：发起单与匹配单按字段 field 相等匹配
     */
    public static DynamicObject matchRule(long typeId, long srcAliasId, long tgtAliasId, String field) {
        DynamicObject matchRule = basedata("msmod_matchrule");
        matchRule.set("writeofftype", typeId);
        // The same field key is passed for both sides, so the rule compares like fields.
        relation(matchRule, srcAliasId, tgtAliasId, new String[]{field, field});
        return matchRule;
    }

    /**
     * 匹配规则的一条匹配关系：发起单与匹配单按各对字段（发起单字段, 匹配单字段）相等匹配
     */
    public static DynamicObject relation(DynamicObject matchRule, long srcAliasId, long tgtAliasId, String[]... conditions) {
        DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
        relation.set("srcbilltype", srcAliasId);
        relation.set("targetbilltype", tgtAliasId);
        // Each condition needs at least two elements: index 0 is the promoter field and index 1 is
        // the matched field. A shorter array throws ArrayIndexOutOfBoundsException. The comparison
        // is fixed to "=", and with no conditions the relation has no condition rows.
        for (String[] condition : conditions) {
            DynamicObject row = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
            row.set("srcbillfieldkey", condition[0]);
            row.set("targetbillfieldkey", condition[1]);
            row.set("comparison", "=");
        }
        return relation;
    }

    /**
     * 核销方案（未保存）
     */
    public static DynamicObject scheme(long typeId, long matchRuleId) {
        DynamicObject scheme = basedata("msmod_scheme");
        scheme.set("writeofftype", typeId);
        scheme.set("matchrule", matchRuleId);
        return scheme;
    }

    /**
     * 方案设置（未保存）：发起单执行 op 时执行方案
     */
    public static DynamicObject schemeSet(long typeId, long srcAliasId, String op, long schemeId) {
        DynamicObject schemeSet = basedata("msmod_schemeset");
        schemeSet.set("writeofftype", typeId);
        // Builds one bill row with a single scheme sub-row, so only srcAliasId's op triggers
        // schemeId.
        DynamicObject schemeBill = schemeSet.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        schemeBill.set("writeoffbill", srcAliasId);
        schemeBill.set("writeoffop", op);
        schemeBill.getDynamicObjectCollection("subentryentity").addNew().set("sub_wf_scheme", schemeId);
        return schemeSet;
    }

    /**
     * 反写规则的一行：单据字段 column 按核销记录字段 recordColumn 反写（type 1 扣减、0 累加）
     */
    public static void writeBackRule(DynamicObject writeBack, long aliasId, String column, String recordColumn, String type) {
        DynamicObject rule = writeBack.getDynamicObjectCollection("entryentity").addNew();
        rule.set("wfbillalias", aliasId);
        rule.set("sourcecolumn", column);
        rule.set("recordcolumn", recordColumn);
        // assigntype is always "0" here; only writebacktype varies between calls.
        rule.set("assigntype", "0");
        rule.set("writebacktype", type);
    }

    /**
     * Saves a new alias record on every call, even for the same entity, so two calls to create
     * never share aliases.
     */
    public static long alias(String entity) {
        DynamicObject alias = basedata("msmod_wfbillalias");
        alias.set("wfbill", entity);
        return save(alias).getLong("id");
    }

    /**
     * 启用的基础资料，编码、名称唯一
     */
    public static DynamicObject basedata(String entity) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // number is the entity key followed by System.nanoTime(), and name copies that number.
        obj.set("number", entity + "-" + System.nanoTime());
        obj.set("name", obj.getString("number"));
        // enable is set only for entities whose type defines that property; otherwise nothing is
        // added.
        if (obj.containsProperty("enable")) {
            obj.set("enable", true);
        }
        return obj;
    }

    /**
     * Saves a single-element array and returns the same instance. Callers read getLong("id") from
     * this returned object right after the save.
     */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
