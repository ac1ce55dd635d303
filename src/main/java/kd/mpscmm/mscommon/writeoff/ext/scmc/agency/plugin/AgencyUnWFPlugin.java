/*
 * Reverse write-off plugin for type HXLB_AGENCY. autoBillDelete acts only on sales out bills,
 * handing their ids to AgencyWriteOffHelper. buildBackSql reuses
 * AgencyWFPlugin.buildSendBillBackSql with reverse set to true, so settled quantities are
 * subtracted and unsettled ones added back.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 委托代销结算反核销插件：反审核、撤销并删除核销生成的结算出库单，反向反写委托代销发货单的已结算、未结算数量
 */
public class AgencyUnWFPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AGENCY);
    }

    /**
     * Inventory scheme used to find the settlement out bills behind the records. A subclass can
     * override it to select another scheme.
     */
    protected long getInvScheme() {
        return AgencyWriteOffHelper.ID_INVSCHEME_231;
    }

    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        if (AgencyWriteOffHelper.ENTITY_SALOUTBILL.equals(billType)) {
            AgencyWriteOffHelper.executeOperateByUnWriteOff(idList);
        }
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        return AgencyWFPlugin.buildSendBillBackSql(records, getInvScheme(), true);
    }
}
