/*
 * Wraps two lists of write-off plugins, the standard ones and those registered through the
 * platform plugin proxy, and keeps only those bound to the current write-off business type as they
 * are added. The setters store the custom map, execution context, type config and scheme config,
 * and initPlugin later hands them to any plugin extending AbstractWriteOffExtPlugin. setTypeConfig
 * must run before addPlugins, because the filter reads the type config id. Subclasses iterate
 * getAllPlugins to fan a call out to every plugin, and the static helpers build WriteOffObjectArgs
 * for those calls.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销插件Proxy基类
 */
public abstract class AbstractWFPluginProxy<T extends IWriteOffBasePlugin> implements IWriteOffBasePlugin {

    /** 系统默认插件 **/
    private List<T> standardPlugins = new ArrayList<>(16);

    /** 注册的插件 **/
    private List<T> extPlugins = new ArrayList<>(16);

    /** 自定义上下文参数 **/
    private Map<String, Object> custMap;

    /** 核销上下文参数 **/
    private WriteOffExecuteContext execContext;

    /** 核销业务类型参数 **/
    private WriteOffTypeConfig wftConfig;

    /** 方案参数 **/
    private SchemeContextConfig schemeContextConfig;

    public AbstractWFPluginProxy() {
        super();
        // Starts with an empty map so initPlugin has a map to pass even when setCustMap is never
        // called.
        custMap = new HashMap<>();
    }

    public void setCustMap(Map<String, Object> custMap) {
        this.custMap = custMap;
    }

    public void setExecContext(WriteOffExecuteContext execContext) {
        this.execContext = execContext;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        wftConfig = typeConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // The proxy declares no type ids of its own; type filtering is applied to each wrapped
        // plugin in isPluginAct.
        return null;
    }

    protected final List<T> getStandardPlugins() {
        return standardPlugins;
    }

    public List<T> getExtPlugins() {
        return extPlugins;
    }

    public final List<T> getAllPlugins() {
        // Builds a new list on every call, with standard plugins first and registered ones after.
        // Callers therefore see that fixed order, and changes to the returned list leave the
        // proxy's own lists untouched.
        List<T> plugins = new ArrayList<>(16);
        plugins.addAll(getStandardPlugins());
        plugins.addAll(getExtPlugins());
        return plugins;
    }

    /**
     * 设置自定义插件
     *
     * @param standardPlugins 系统默认插件
     * @param pluginProxy 动态插件
     */
    public final void addPlugins(final List<T> standardPlugins, final PluginProxy<T> pluginProxy) {
        // Each call appends without clearing earlier entries, so adding the same plugins twice
        // lists them twice. A null entry is dropped by isPluginAct.
        for (T standardPlugin : standardPlugins) {
            if (this.isPluginAct(standardPlugin)) {
                this.standardPlugins.add(standardPlugin);
            }
        }
        // Registered plugins pass through the same filter, which subclasses may tighten by
        // overriding isPluginAct.
        List<T> plugins = pluginProxy.getPlugins();
        for (T extPlugin : plugins) {
            if (this.isPluginAct(extPlugin)) {
                this.extPlugins.add(extPlugin);
            }
        }
    }

    protected final WriteOffTypeConfig getWriteOffTypeConfig() {
        return wftConfig;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    /**
     * 插件是否生效
     */
    protected boolean isPluginAct(T p) {
        // The null check comes first so a subclass override can rely on a non-null plugin once
        // super returns true.
        if (p == null) {
            return false;
        }
        // 过滤此业务类型绑定的扩展插件
        return CommonUtils.isContain(p.getWriteOffTypeIds(), getWriteOffTypeConfig().getId());
    }

    /** 动态插件对象初始化 */
    protected void initPlugin(IWriteOffBasePlugin plugin) {
        // Only AbstractWriteOffExtPlugin instances receive the context; other plugins are left
        // unchanged. The values passed are whatever the setters last stored, or null for any
        // setter that was never called.
        if (plugin instanceof AbstractWriteOffExtPlugin) {
            // 插件参数set
            AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
            extPlugin.setCustMap(this.custMap);
            extPlugin.setExecuteContext(this.execContext);
            extPlugin.setWftConfig(this.wftConfig);
            extPlugin.setSchemeContextConfig(schemeContextConfig);
        }
    }

    /**
     * 对象转变
     */
    protected static List<WriteOffObjectArgs> batchWriteObjectChangeArgs(List<WriteOffObject> writeOffObjects) {
        // Empty input yields an empty list. Each args copies the object base and unwraps the type
        // and bill configs with getObj.
        List<WriteOffObjectArgs> list = new ArrayList<>(16);
        for (WriteOffObject writeOffObject : writeOffObjects) {
            WriteOffObjectArgs args = new WriteOffObjectArgs();
            args.setWriteOffObjectBase(writeOffObject.getWriteOffObjectBase());
            args.setTypeConfig(writeOffObject.getTypeConfig().getObj());
            args.setWriteOffBillConfig(writeOffObject.getWriteOffBillConfig().getObj());
            list.add(args);
        }
        return list;
    }

    protected static List<WriteOffObjectArgs> batchWriteBaseChangeArgs(List<WriteOffObjectBase> writeOffObjects) {
        List<WriteOffObjectArgs> list = new ArrayList<>(16);
        // Unlike the method above, this one reads the type and bill entities straight from the
        // base itself.
        for (WriteOffObjectBase base : writeOffObjects) {
            WriteOffObjectArgs args = new WriteOffObjectArgs();
            args.setWriteOffObjectBase(base);
            args.setTypeConfig(base.getWfTypeEntity());
            args.setWriteOffBillConfig(base.getWfBillEntity());
            list.add(args);
        }
        return list;
    }

    protected static WriteOffObjectArgs writeObjectChangeArgs(WriteOffObject writeOffObject) {
        // Single-object form of batchWriteObjectChangeArgs, with the same field mapping.
        WriteOffObjectArgs args = new WriteOffObjectArgs();
        args.setWriteOffObjectBase(writeOffObject.getWriteOffObjectBase());
        args.setTypeConfig(writeOffObject.getTypeConfig().getObj());
        args.setWriteOffBillConfig(writeOffObject.getWriteOffBillConfig().getObj());
        return args;
    }
}
