/*
 * Calls beforeWfRecordGenerate on every active write-off plugin, standard ones first, handing each
 * the same record bill.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 核销插件代理类
 */
public class WriteOffPluginProxy extends AbstractWFPluginProxy<IWriteOffPlugin> implements IWriteOffPlugin {

    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        List<IWriteOffPlugin> plugins = getAllPlugins();
        for (IWriteOffPlugin plugin : plugins) {
            // The context is pushed in right before each call, so each plugin sees the proxy's
            // current values.
            initPlugin(plugin);
            plugin.beforeWfRecordGenerate(recordBill);
        }
    }
}
