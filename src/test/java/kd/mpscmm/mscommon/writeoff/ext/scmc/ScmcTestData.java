package kd.mpscmm.mscommon.writeoff.ext.scmc;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;

/**
 * 供应链插件测试数据：按插件服务的预置id建核销类别（含匹配规则、方案），以及单据
 */
public final class ScmcTestData {

    private ScmcTestData() {
    }

    /**
     * 预置id的核销类别：bills[0] 为发起单，其余为匹配单；每对按 conditions（发起单字段, 匹配单字段）相等匹配
     *
     * @param typeId 核销类别id
     * @param ruleId 匹配规则id（匹配插件按其生效）
     * @param bills {单据实体, 核销数量字段}
     * @return 各单据的核销单据别名id
     */
    public static long[] saveType(long typeId, long ruleId, String record, String op, String[][] bills, String[]... conditions) {
        DynamicObject mapping = basedata("sbs_billfieldmapping", "targetbill", record);
        DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
        column.set("targetobjcol", "entry.billno");
        column.set("sourcebillcol", "billno");
        long mappingId = save(mapping).getLong("id");

        DynamicObject wfType = basedata("msmod_writeofftype", "writeoffrecordbill", record);
        wfType.set("id", typeId);
        wfType.set("writeofftype", "A");
        long[] aliasIds = new long[bills.length];
        for (int i = 0; i < bills.length; i++) {
            aliasIds[i] = save(basedata("msmod_wfbillalias", "wfbill", bills[i][0])).getLong("id");
            DynamicObject billEntry = wfType.getDynamicObjectCollection("writeoffbillentry").addNew();
            billEntry.set("wfbillalias", aliasIds[i]);
            billEntry.set("isinvolved", true);
            billEntry.set("wfmapping", mappingId);
            DynamicObject field = billEntry.getDynamicObjectCollection("wffieldsubentry").addNew();
            field.set("writeofffieldkey", bills[i][1]);
            field.set("valuemethod", "A");
            field.set("writeoffcalcfield", true);
        }
        save(wfType);

        DynamicObject matchRule = basedata("msmod_matchrule", "writeofftype", typeId);
        matchRule.set("id", ruleId);
        for (int i = 1; i < bills.length; i++) {
            DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
            relation.set("srcbilltype", aliasIds[0]);
            relation.set("targetbilltype", aliasIds[i]);
            for (String[] condition : conditions) {
                DynamicObject row = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
                row.set("srcbillfieldkey", condition[0]);
                row.set("targetbillfieldkey", condition[1]);
                row.set("comparison", "=");
            }
        }
        save(matchRule);

        DynamicObject scheme = basedata("msmod_scheme", "writeofftype", typeId);
        scheme.set("matchrule", ruleId);
        long schemeId = save(scheme).getLong("id");
        DynamicObject schemeSet = basedata("msmod_schemeset", "writeofftype", typeId);
        DynamicObject schemeBill = schemeSet.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        schemeBill.set("writeoffbill", aliasIds[0]);
        schemeBill.set("writeoffop", op);
        schemeBill.getDynamicObjectCollection("subentryentity").addNew().set("sub_wf_scheme", schemeId);
        save(schemeSet);
        return aliasIds;
    }

    /**
     * 已审核单据，每行分录按 rows[i] 设值（字段名, 值, 字段名, 值 ...）
     */
    public static DynamicObject bill(String entity, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", entity + "-" + System.nanoTime());
        bill.set("billstatus", "C");
        for (Object[] values : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1] instanceof Integer ? new BigDecimal((Integer) values[i + 1]) : values[i + 1]);
            }
        }
        return save(bill);
    }

    public static void writeOff(DynamicObject bill, String op) {
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(bill.getPkValue()), bill.getDataEntityType().getName(), op);
    }
}
