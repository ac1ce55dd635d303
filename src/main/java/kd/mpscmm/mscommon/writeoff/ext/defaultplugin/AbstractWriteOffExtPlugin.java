/*
 * Base class for write-off extension plugins that holds four context values, set through public
 * setters and read by subclasses through protected getters. The setters must run before any
 * extension point reads a getter; until then each getter returns null. The custom map is stored by
 * reference, so entries one plugin puts into it are seen by every plugin given the same map.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销扩展插件基类：插件代理（AbstractWFPluginProxy.initPlugin）调用前注入自定义上下文参数、核销执行上下文、
 * 核销类别配置和方案参数，子类在各扩展点中读取
 */
public abstract class AbstractWriteOffExtPlugin implements IWriteOffBasePlugin {

    /** 自定义上下文参数，同一次核销的插件间共享 **/
    private Map<String, Object> custMap;

    /** 核销执行上下文 **/
    private WriteOffExecuteContext executeContext;

    /** 核销类别配置 **/
    private WriteOffTypeConfig wftConfig;

    /** 方案参数 **/
    private SchemeContextConfig schemeContextConfig;

    public void setCustMap(Map<String, Object> custMap) {
        this.custMap = custMap;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public void setWftConfig(WriteOffTypeConfig wftConfig) {
        this.wftConfig = wftConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    /**
     * Returns the stored map itself, so writes through it change the state that other holders of
     * the map see.
     */
    protected Map<String, Object> getCustMap() {
        return custMap;
    }

    protected WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    protected WriteOffTypeConfig getWftConfig() {
        return wftConfig;
    }

    protected SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }
}
