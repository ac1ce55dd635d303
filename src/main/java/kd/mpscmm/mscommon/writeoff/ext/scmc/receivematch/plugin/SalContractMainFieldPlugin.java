/*
 * Supplies the sales contract receipt main field by handing the shared base class the entry
 * billentry, the amount field and the verifyamount field; the calculation itself lives in the base
 * class. It is bound to the HXLB_SALCONTRACT_RECEIVE_CONTRACT bill entries and reports amount as
 * its plugin field.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.AbstractUnVerifyMainFieldPlugin;

/**
 * 销售合同收款核销主字段取值：合同分录金额 - 已核销金额
 */
public class SalContractMainFieldPlugin extends AbstractUnVerifyMainFieldPlugin {

    public SalContractMainFieldPlugin() {
        super("billentry", "amount", "verifyamount");
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALCONTRACT_RECEIVE_CONTRACT);
    }

    @Override
    public String getPluginField() {
        return "amount";
    }
}
