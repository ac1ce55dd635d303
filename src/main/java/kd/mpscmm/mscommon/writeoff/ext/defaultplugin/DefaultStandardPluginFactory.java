/*
 * Supplies two kinds of plugin sets for write-off. The first kind is preset IWriteOffPlugin and
 * IMatchPlugin instances, passed through CommonUtils.getPlugins. The second kind is PluginProxy
 * objects built with PluginProxy.create for the matching interface class and extension point name.
 * The preset write-off list is built fresh on each call, and wfMode goes only to the two plugins
 * whose constructors take it.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.BusRedBlueVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FiBOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutWfRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ActualShareMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.EstShareMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffDealSwapplCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteOffDealRecordCommomCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteOffDealRecordDataCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.HxResultFormplugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatMatchRulePlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 标准扩展插件工厂：系统预置的核销插件（生成核销记录前处理，按核销方式创建）、匹配规则插件，
 * 以及各自扩展点上注册的动态插件。插件按核销类别、匹配规则是否生效由插件代理判断
 */
public class DefaultStandardPluginFactory {

    /** 核销插件扩展点 **/
    private static final String WRITEOFF_PLUGIN_POINT = "SCMC_WRITEOFF_COMMON_PLUGIN";

    /** 匹配规则插件扩展点 **/
    private static final String MATCH_PLUGIN_POINT = "SCMC_WRITEOFF_MATCH_PLUGIN";

    /**
     * 系统预置核销插件
     *
     * @param wfMode 核销方式：1流程核销、2手工核销、3自动核销
     */
    public static List<IWriteOffPlugin> getWriteOffPlugin(String wfMode) {
        // Array order sets the order handed to CommonUtils.getPlugins: the red-blue offset plugin
        // is first and ArOriginalWFRecordWriteOffPlugin is last, so a new preset plugin needs a
        // chosen slot here.
        return CommonUtils.getPlugins(new IWriteOffPlugin[]{new BusRedBlueVerifyWriteOffPlugin(wfMode),
                new PurWriteOffDealSwapplCalPlugin(),  //采购发票抵扣明细-核销结果处理
                new WriteOffDealRecordCommomCalPlugin(),  //公共--核销结果处理
                new WriteOffDealRecordDataCalPlugin(),  //公共--生成核销详情表
                new HxResultFormplugin(),
                new CktsThreeBillWriteOffPlugin(),
                new ArRevVerifyWriteOffPlugin(wfMode),
                new TcvatWfWriteOffPlugin(),
                new FinArSaloutWfRecordWriteOffPlugin(),  //应收单-核销结果处理
                new ArOriginalWFRecordWriteOffPlugin()});
    }

    /**
     * 核销插件扩展点上注册的动态插件
     *
     * @param defaultPlugin 默认插件，可为空
     */
    public static PluginProxy<IWriteOffPlugin> getWriteOffPluginProxy(IWriteOffPlugin defaultPlugin) {
        // Binds the proxy to IWriteOffPlugin and to the WRITEOFF_PLUGIN_POINT name. Changing that
        // constant would detach every plugin registered under the old name.
        return PluginProxy.create(defaultPlugin, IWriteOffPlugin.class, WRITEOFF_PLUGIN_POINT);
    }

    /**
     * 系统预置匹配规则插件
     */
    public static List<IMatchPlugin> getMatchPlugin() {
        // Creates new instances of the five preset match-rule plugins on each call, so no plugin
        // state carries over between calls.
        return CommonUtils.getPlugins(new IMatchPlugin[]{new ActualShareMatchPlugin(),  //费用分摊-实际分摊单匹配
                new EstShareMatchPlugin(),  //费用分摊-分摊比例匹配
                new FiBOTPLinkMatcherNewPlugin(),
                new BOTPLinkMatcherNewPlugin(),
                new TcvatMatchRulePlugin()});
    }

    /**
     * 匹配规则插件扩展点上注册的动态插件
     *
     * @param defaultPlugin 默认插件，可为空
     */
    public static PluginProxy<IMatchPlugin> getMatchPluginProxy(IMatchPlugin defaultPlugin) {
        // Uses the same pattern as the write-off proxy, but bound to the match-rule point and the
        // IMatchPlugin interface.
        return PluginProxy.create(defaultPlugin, IMatchPlugin.class, MATCH_PLUGIN_POINT);
    }
}
