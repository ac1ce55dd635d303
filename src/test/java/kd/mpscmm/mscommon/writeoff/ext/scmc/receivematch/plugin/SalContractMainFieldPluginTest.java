/*
 * Saves the sales contract receipt type with the contract entry switched to a dynamic amount
 * field. It then creates a contract and a test bill whose project equals the contract number, and
 * audits the contract. Both rows of the resulting record must carry the contract's unverified
 * amount.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.WfTestData;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;

/**
 * 销售合同收款核销：合同行取值方式为动态字段 amount，由主字段插件按 金额 - 已核销金额 取核销数
 */
class SalContractMainFieldPluginTest {

    private static final String RECORD = "mstest_wfudrecord";

    @Test
    void contractRowOfThePresetEntryIsWrittenOffByItsUnverifiedAmount() {
        long typeId = WriteOffTypeIdConst.HXLB_SALCONTRACT_RECEIVE;
        // 收款方以测试单据代替，按 合同编号 = 项目 匹配
        ScmcTestData.saveType(typeId, DB.genLongId("t_msmod_matchrule"), RECORD, "audit_contract",
            new String[][] {{"conm_salcontract", "billentry.amount"}, {"mstest_wftgt", "billentry.qty"}}, new String[] {"billno", "project"});
        DynamicObject type = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype");
        DynamicObject contractEntry = type.getDynamicObjectCollection("writeoffbillentry").get(0);
        // The contract entry takes the preset entry id, which the test name ties to the
        // plugin-driven amount.
        contractEntry.set("id", WriteOffTypeIdConst.HXLB_SALCONTRACT_RECEIVE_CONTRACT);
        DynamicObject field = contractEntry.getDynamicObjectCollection("wffieldsubentry").get(0);
        // valuemethod "C" with wffieldplugin "amount" replaces the bill field billentry.amount as
        // the source of the write-off quantity.
        field.set("valuemethod", "C");
        field.set("wffieldplugin", "amount");
        WfTestData.save(type);

        // The unverified amount is 100 - 70 = 30, below the test bill's 50, so 30 is written off
        // on both sides.
        DynamicObject contract = bill("conm_salcontract", new Object[] {"amount", 100, "verifyamount", 70});
        WfTestData.bill("mstest_wftgt", contract.getString("billno"), 50);

        writeOff(contract, "audit_contract");

        // 合同未核销金额 30（按金额字段取值则为 50）
        DynamicObjectCollection rows = QueryServiceHelper.query(RECORD, "entry.qty as qty",
            new QFilter("writeofftypeid", "=", typeId).toArray());
        // One row for the contract and one for the test bill.
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals(0, new BigDecimal(30).compareTo(row.getBigDecimal("qty")));
        }
    }
}
