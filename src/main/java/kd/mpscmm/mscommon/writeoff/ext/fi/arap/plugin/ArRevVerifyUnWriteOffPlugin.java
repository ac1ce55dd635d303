/*
 * Reverse write-off plugin scoped to write-off type HXLB_AR_REVCFM. It declares only that type id
 * and keeps the default behaviour of both the check interface and the reverse write-off interface.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 应收单与收入确认单核销（应收抵销）的反核销插件：反核销校验、删除核销记录前及回写的扩展入口，由DefaultUnWfPlugin按核销类别调用，沿用接口默认处理
 */
public class ArRevVerifyUnWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AR_REVCFM);
    }
}
