/*
 * Write-off plugin whose only scope is write-off type HXLB_AR_ORIGINAL. Every other
 * IWriteOffPlugin method keeps its default.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 应收单与开票原始单核销（应收-物流出库）的核销插件：生成核销记录前后、自动生单后及回写应收单金额的扩展入口，由DefaultWfPlugin按核销类别调用，沿用接口默认处理
 */
public class ArOriginalWFRecordWriteOffPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AR_ORIGINAL);
    }
}
