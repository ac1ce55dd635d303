/*
 * Builds and caches plugin proxies for one execution context: one WriteOffPluginProxy per
 * write-off type id, and one MatchPluginProxy per type and match-rule id pair. The standard plugin
 * lists and their PluginProxy come lazily from DefaultStandardPluginFactory on the first request.
 * They are then reused by every later proxy of that kind, and each proxy also receives the
 * factory's custMap and the context. A repeated request with the same ids returns the cached
 * proxy, which keeps the config object it was first built with.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class PluginFactory {
    private static final Log logger = LogFactory.getLog(PluginFactory.class);

    /**
     * Handed to every proxy. Its wfMode is read only when the standard write-off plugins are first
     * loaded.
     */
    private WriteOffExecuteContext executeContext;

    //############核销标准扩展插件

    //标准插件
    private List<IWriteOffPlugin> wofPlugins = null;
    /**
     * Loaded together with wofPlugins; if either is null, both are reloaded.
     */
    private PluginProxy<IWriteOffPlugin> wofPluginProxy = null;
    //插件实例
    private Map<String,WriteOffPluginProxy> wofProxyInstance = new HashMap<>(16);

    //############匹配规则标准扩展插件

    //标准插件
    private List<IMatchPlugin> mtPlugins = null;
    /**
     * Loaded together with mtPlugins under the same both-or-reload rule.
     */
    private PluginProxy<IMatchPlugin> mtPluginProxy = null;
    //插件实例
    private Map<String,MatchPluginProxy> mtProxyInstance = new HashMap<>(16);


    //############自定义插件列表
    private Map<String,Object> custMap = new HashMap<>(16);

    //########################################
    //构造
    //########################################

    public PluginFactory(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    //########################################
    //插件加载
    //########################################

    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig){

        // The cache key is the type id as text, e.g. id 1001 gives "1001". A later call with
        // another config object of the same id gets the first proxy back unchanged.
        String key = String.valueOf(typeConfig.getObjId());
        WriteOffPluginProxy proxy = wofProxyInstance.get(key);
        if(proxy==null){

            // Happens once per factory, so changing wfMode in the context after the first proxy is
            // built does not change the standard plugin list.
            if(wofPlugins==null || wofPluginProxy==null){
                wofPlugins =
                        DefaultStandardPluginFactory.getWriteOffPlugin(executeContext.getWfMode());
                wofPluginProxy =
                        DefaultStandardPluginFactory.getWriteOffPluginProxy(null);
            }
            //关联插件
            proxy = new WriteOffPluginProxy();
            // The factory's single custMap is passed to every proxy of both kinds.
            proxy.setCustMap(custMap);
            proxy.setExecContext(executeContext);
            proxy.setTypeConfig(typeConfig);
            proxy.addPlugins(wofPlugins, wofPluginProxy);
            //缓存实例
            wofProxyInstance.put(key,proxy);
            //日志记录
            logger.info(String.format("核销扩展插件IWriteOffPlugin加载：核销类别【%s】，适用插件%s",
                    typeConfig.getObj().get("name"),proxy.getAllPlugins()));
        }
        return proxy;
    }

    public MatchPluginProxy createMatchPluginProxy(WriteOffTypeConfig typeConfig, MatchRuleConfig matchRuleConfig){
        // The key joins both ids, e.g. type 1001 and rule 2002 give "1001@@2002". One type can
        // therefore hold a separate proxy for each match rule.
        String key = typeConfig.getObjId() + "@@" +
                matchRuleConfig.getObjId();
        MatchPluginProxy proxy = mtProxyInstance.get(key);
        if(proxy==null){

            // The match plugins are loaded without a mode argument, once per factory, and shared
            // by all match proxies.
            if(mtPlugins==null || mtPluginProxy==null){
                mtPlugins =
                        DefaultStandardPluginFactory.getMatchPlugin();
                mtPluginProxy =
                        DefaultStandardPluginFactory.getMatchPluginProxy(null);
            }

            //关联插件
            proxy = new MatchPluginProxy();
            proxy.setCustMap(custMap);
            proxy.setExecContext(executeContext);
            proxy.setTypeConfig(typeConfig);  //核销类别配置
            proxy.setMatchRuleConfig(matchRuleConfig);  //匹配规则配置
            proxy.addPlugins(mtPlugins, mtPluginProxy);
            //缓存实例
            mtProxyInstance.put(key,proxy);
            //日志记录
            logger.info(String.format("核销扩展插件IMatchPlugin加载：核销类别【%s】，匹配规则【%s】，适用插件%s",
                    typeConfig.getObj().get("name"),
                    matchRuleConfig.getObj().get("name"),
                    proxy.getAllPlugins()));
        }
        return proxy;
    }
}
