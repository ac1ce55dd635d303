/*
 * Loads the records named by the parameter's bill number and record ids through
 * AbstractWfKdtxService.load, then hands them to the plugin built from the parameter's value; the
 * result is neither filtered nor saved afterwards.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 分支 msmod_backwf_plugin：按类名创建反核销分布式事务插件，对核销记录执行
 */
public class BackWfPluginService {

    public void execute(BackWfParam param) {
        AbstractWfKdtxService.newPlugin(param.getValue(), IKdtxUnWfPlugin.class)
                .kdtxUnWfPlugin(AbstractWfKdtxService.load(param.getBillNumber(), param.getRecordIds()));
    }
}
