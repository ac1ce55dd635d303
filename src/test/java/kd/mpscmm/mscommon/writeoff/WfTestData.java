/*
 * Builds the write-off configuration and bills that the engine tests use, handing entity
 * construction to WriteOffSample and storing every object through save. saveType stores its
 * objects in dependency order. The write-off type goes first so its id can be referenced by the
 * optional write-back rule, then the match rule and the scheme, and last the scheme set that binds
 * the source alias and operation to that scheme. saveScheme follows the same chain for a rule id
 * the caller chooses, with one relation for each target alias. bill saves an audited bill with one
 * entry row and returns its id.
 */
package kd.mpscmm.mscommon.writeoff;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.matchRule;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.relation;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.scheme;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.schemeSet;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.wfType;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.writeBackRule;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;

/**
 * 测试数据：配置基础资料与带项目、数量分录的测试单据
 */
public final class WfTestData {

    /**
     * Holds static helpers only and cannot be instantiated.
     */
    private WfTestData() {
    }

    /**
     * 新的启用状态的基础资料（编码、名称唯一），并设置一个引用字段
     */
    public static DynamicObject basedata(String entity, String refKey, Object refId) {
        DynamicObject obj = WriteOffSample.basedata(entity);
        // The reference field is how a rule or alias points back to its owner; for example,
        // saveType sets writeofftype to the saved type id.
        obj.set(refKey, refId);
        return obj;
    }

    /**
     * 已审核、一行分录的单据（单据头 project，分录 billentry.qty），返回单据id
     */
    public static long bill(String entity, String project, int qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // The nanoTime suffix makes repeated calls for the same entity unlikely to produce the
        // same bill number, for example mstest_wfsrc-123456789.
        bill.set("billno", entity + "-" + System.nanoTime());
        bill.set("billstatus", "C");
        bill.set("project", project);
        // qty is the only quantity set; the write-off type from saveType matches on billentry.qty
        // and writes back to it.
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
        // The type is saved first because the write-back rule, the match rule, the scheme and the
        // scheme set all reference typeId.
        long typeId = save(wfType(record, mappedColumn, "billentry.qty", srcAliasId, tgtAliasId)).getLong("id");
        // When srcColumn is null, no write-back rule is saved and tgtColumn is ignored.
        if (srcColumn != null) {
            DynamicObject writeBack = basedata("msmod_rewriterule", "writeofftype", typeId);
            // Each rule row ties an alias's billentry.qty to a record column with write-back type
            // "1", which the flow test later finds in mainwfinfo_tag.
            writeBackRule(writeBack, srcAliasId, "billentry.qty", srcColumn, "1");
            writeBackRule(writeBack, tgtAliasId, "billentry.qty", tgtColumn, "1");
            save(writeBack);
        }
        long matchRuleId = save(matchRule(typeId, srcAliasId, tgtAliasId, "project")).getLong("id");
        // The scheme is saved inline only to get its id; schemeSet then ties that id to the source
        // alias and the triggering operation op.
        DynamicObject schemeSet = schemeSet(typeId, srcAliasId, op, save(scheme(typeId, matchRuleId)).getLong("id"));
        // reverseOps can be a comma list such as rwfunaudit,rwfdelete, and it is set on the first
        // scheme bill row only.
        schemeSet.getDynamicObjectCollection("msmod_scheme_bill").get(0).set("rewriteoffop", reverseOps);
        save(schemeSet);
        return typeId;
    }

    /**
     * 预置id的匹配规则（发起单 aliasIds[0] 与其余各单据各一条匹配关系，按 conditions（发起单字段, 匹配单字段）相等匹配）、
     * 用它的方案，及发起单执行 op 时核销的方案设置
     */
    public static void saveScheme(long typeId, long ruleId, long[] aliasIds, String op, String[]... conditions) {
        DynamicObject matchRule = basedata("msmod_matchrule", "writeofftype", typeId);
        // Setting the id before saving keeps the caller's ruleId, which the scheme below uses
        // without reading the id back.
        matchRule.set("id", ruleId);
        // The loop starts at 1 because aliasIds[0] is the source; with a single alias, no relation
        // is added.
        for (int i = 1; i < aliasIds.length; i++) {
            relation(matchRule, aliasIds[0], aliasIds[i], conditions);
        }
        save(matchRule);
        save(schemeSet(typeId, aliasIds[0], op, save(scheme(typeId, ruleId)).getLong("id")));
    }

    /**
     * Returns what WriteOffSample.save returns, so callers can read the stored id from it.
     */
    public static DynamicObject save(DynamicObject obj) {
        return WriteOffSample.save(obj);
    }
}
