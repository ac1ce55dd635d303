/*
 * Binds the inherited agency reverse write-off flow to the agency return write-off type, and
 * supplies the inventory scheme id that flow uses; everything else comes from AgencyUnWFPlugin.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;

/**
 * 委托代销结算退货反核销插件：删除退货结算出库单并反向反写委托代销发货单
 */
public class ReturnAgencyUnWFPlugin extends AgencyUnWFPlugin {

    /**
     * Only records of the return type reach this plugin, so the parent's reversal handling applies
     * to returns alone.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AGENCY_RETURN);
    }

    @Override
    protected long getInvScheme() {
        return AgencyWriteOffHelper.ID_INVSCHEME_2311;
    }
}
