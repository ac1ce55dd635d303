package kd.mpscmm.mscommon.writeoff;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：配置基础资料与带项目、数量分录的测试单据
 */
public final class WfTestData {

    private WfTestData() {
    }

    /**
     * 新的启用状态的基础资料（编码、名称唯一），并设置一个引用字段
     */
    public static DynamicObject basedata(String entity, String refKey, Object refId) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", entity + "-" + System.nanoTime());
        obj.set("name", obj.getString("number"));
        if (obj.containsProperty("enable")) {
            obj.set("enable", true);
        }
        obj.set(refKey, refId);
        return obj;
    }

    /**
     * 已审核、一行分录的单据（单据头 project，分录 billentry.qty），返回单据id
     */
    public static long bill(String entity, String project, int qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", entity + "-" + System.nanoTime());
        bill.set("billstatus", "C");
        bill.set("project", project);
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", new BigDecimal(qty));
        return save(bill).getLong("id");
    }

    /**
     * 发起单与匹配单按项目匹配的核销类别：一个方案，发起单执行 op 时核销、reverseOps 时反核销；
     * 给出记录字段时核销后按其扣减双方单据的数量
     *
     * @param record 核销记录实体
     * @param mappedColumn 核销记录映射单据编号的字段
     * @param srcColumn 发起单反写取数的记录字段，为空时无反写规则
     * @param tgtColumn 匹配单反写取数的记录字段
     * @return 核销类别id
     */
    public static long saveType(long srcAliasId, long tgtAliasId, String record, String mappedColumn, String op,
            String reverseOps, String srcColumn, String tgtColumn) {
        DynamicObject mapping = basedata("sbs_billfieldmapping", "targetbill", record);
        DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
        column.set("targetobjcol", mappedColumn);
        column.set("sourcebillcol", "billno");
        long mappingId = save(mapping).getLong("id");

        DynamicObject wfType = basedata("msmod_writeofftype", "writeoffrecordbill", record);
        wfType.set("writeofftype", "A");
        for (long aliasId : new long[] {srcAliasId, tgtAliasId}) {
            DynamicObject billEntry = wfType.getDynamicObjectCollection("writeoffbillentry").addNew();
            billEntry.set("wfbillalias", aliasId);
            billEntry.set("isinvolved", true);
            billEntry.set("wfmapping", mappingId);
            DynamicObject field = billEntry.getDynamicObjectCollection("wffieldsubentry").addNew();
            field.set("writeofffieldkey", "billentry.qty");
            field.set("valuemethod", "A");
            field.set("writeoffcalcfield", true);
        }
        long typeId = save(wfType).getLong("id");

        if (srcColumn != null) {
            DynamicObject writeBack = basedata("msmod_rewriterule", "writeofftype", typeId);
            for (Object[] billRule : new Object[][] {{srcAliasId, srcColumn}, {tgtAliasId, tgtColumn}}) {
                DynamicObject rule = writeBack.getDynamicObjectCollection("entryentity").addNew();
                rule.set("wfbillalias", billRule[0]);
                rule.set("sourcecolumn", "billentry.qty");
                rule.set("recordcolumn", billRule[1]);
                rule.set("assigntype", "0");
                rule.set("writebacktype", "1");
            }
            save(writeBack);
        }

        DynamicObject matchRule = basedata("msmod_matchrule", "writeofftype", typeId);
        DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
        relation.set("srcbilltype", srcAliasId);
        relation.set("targetbilltype", tgtAliasId);
        DynamicObject condition = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
        condition.set("srcbillfieldkey", "project");
        condition.set("targetbillfieldkey", "project");
        condition.set("comparison", "=");
        save(matchRule);

        DynamicObject scheme = basedata("msmod_scheme", "writeofftype", typeId);
        scheme.set("matchrule", matchRule.getLong("id"));
        long schemeId = save(scheme).getLong("id");

        DynamicObject schemeSet = basedata("msmod_schemeset", "writeofftype", typeId);
        DynamicObject schemeBill = schemeSet.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        schemeBill.set("writeoffbill", srcAliasId);
        schemeBill.set("writeoffop", op);
        schemeBill.set("rewriteoffop", reverseOps);
        schemeBill.getDynamicObjectCollection("subentryentity").addNew().set("sub_wf_scheme", schemeId);
        save(schemeSet);
        return typeId;
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
