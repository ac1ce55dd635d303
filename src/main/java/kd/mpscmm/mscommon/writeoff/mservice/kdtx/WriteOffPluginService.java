/*
 * Builds the write-off plugin from the class name in the parameter and gives it the extension
 * parameters first. It then calls the plugin with the records loaded by bill number and ids,
 * together with the parameter's transaction map.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 分支 msmod_writeoff_plugin：按类名创建核销分布式事务插件，对核销记录执行
 */
public class WriteOffPluginService extends AbstractWfKdtxService {

    @Override
    protected void doExecute(WfParam param) {
        IKdtxWfPlugin plugin = newPlugin(param.getValue(), IKdtxWfPlugin.class);
        CommonHelper.setExtParam(plugin, param.getWfExtParams());
        plugin.kdtxWfPlugin(load(param.getBillNumber(), param.getIds()), param.getKdtxWfPluginParam());
    }
}
