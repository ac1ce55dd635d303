package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 应收应付业务核销的分布式事务插件（回写源单核销状态），类别同 AbstractWriteBackBillByMService 处理的核销类别，
 * 按类名在 WriteOffPluginService 事务分支中执行，沿用接口默认实现
 */
public class WriteBackBillByPlugin implements IKdtxWfPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeObjConst.WFTYPE_PURIN, WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK,
                WriteOffTypeObjConst.WFTYPE_PURRECIVE, WriteOffTypeObjConst.WFTYPE_SALOUT,
                WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK, WriteOffTypeObjConst.WFTYPE_OMCMPLIN,
                WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK, WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK,
                WriteOffTypeIdConst.HXLB_OM_PUR, WriteOffTypeIdConst.OM_AP_FINAPBILL,
                WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
    }
}
