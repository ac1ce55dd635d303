/*
 * Write-off plugin scoped to write-off type HXLB_AR_BUS_REDBLUE. It is built with a write-off mode
 * and otherwise keeps the IWriteOffPlugin defaults.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 暂估应收单红蓝对冲核销的核销插件：生成核销记录前后的扩展入口，由DefaultWfPlugin按核销类别和核销方式创建，沿用接口默认处理
 */
public class BusRedBlueVerifyWriteOffPlugin implements IWriteOffPlugin {

    /** 核销方式：1流程核销、2手工核销、3自动核销 **/
    private final String wfMode;

    /**
     * Keeps the mode that DefaultStandardPluginFactory passes in; the type scope returned below
     * does not depend on it.
     */
    public BusRedBlueVerifyWriteOffPlugin(String wfMode) {
        this.wfMode = wfMode;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AR_BUS_REDBLUE);
    }
}
