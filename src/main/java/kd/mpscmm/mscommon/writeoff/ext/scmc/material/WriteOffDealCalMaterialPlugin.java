/*
 * Binds the default IWriteOffPlugin behaviour to the single write-off type HXLB_OM_OUT; only the
 * type id set is supplied, every hook keeps its interface default.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.material;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 委外整单核销的物料汇总更新插件：生成核销记录后（afterWfRecordStrategy）按类别调用，沿用接口默认实现
 */
public class WriteOffDealCalMaterialPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OM_OUT);
    }
}
