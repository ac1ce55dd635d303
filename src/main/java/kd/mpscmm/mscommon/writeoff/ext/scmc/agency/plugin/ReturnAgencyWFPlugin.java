/*
 * Reuses the inherited agency write-off flow for the return type, and turns on negation through
 * isNegate so that settlement row quantities are taken as negative.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 委托代销结算退货核销插件：与结算核销相同，结算行数量取负数（结算出库单的退货库存事务由转换规则带出）
 */
public class ReturnAgencyWFPlugin extends AgencyWFPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AGENCY_RETURN);
    }

    /**
     * This hook is read by the parent flow; together with the type set it is all that differs from
     * AgencyWFPlugin.
     */
    @Override
    protected boolean isNegate() {
        return true;
    }
}
