package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReFeeShareBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReRevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmUnWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * Holds only static entry points and no state, so each call builds its own proxy and default
 * plugin.
 */
public class UnWfPluginExtFactory {

	/**
	 * Built-in plugins come first and extension plugins are appended after them, and filtering
	 * keeps that order. The result is an empty list when no plugin lists typeConfigId.
	 */
	public static List<IKdtxUnWfPlugin> kdtxBackWfPlugin(Long typeConfigId) {
		//框架内置
		List<IKdtxUnWfPlugin> plugins = CommonUtils.getPlugins(new IKdtxUnWfPlugin[]{new ReFeeShareBackBillByPlugin(),
				new ReWriteBackBillByPlugin(), new ReMdcOminWriteBackBillByPlugin(),
				new ReMdcOmCmpWriteBackBillByPlugin(), new ReRevcfRedWriteBackBillByPlugin(),
				new SctmUnWriteBackBillByPlugin()});
		//业务扩展
		PluginProxy<IKdtxUnWfPlugin> pluginProxy = PluginProxy.create(IKdtxUnWfPlugin.class, "SCMC_UNWRITEOFF_KDTX");
		plugins.addAll(pluginProxy.getPlugins());
		List<IKdtxUnWfPlugin> pluginList = new ArrayList<>(16);
		for (IKdtxUnWfPlugin plugin : plugins) {
			if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfigId)) {
				pluginList.add(plugin);
			}
		}
		return pluginList;
	}

	/**
	 * 调用单据红冲/删除后钩子回写
	 */
	public static void endWriteBack(String dbRouteKey, List<DynamicObject> records, Long typeId) {
		DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(typeId);
		PluginProxy<IUnWfEndWriteBackPlugin> pluginProxy = PluginProxy.create(unWfPlugin, IUnWfEndWriteBackPlugin.class,
				"SCMC_UNWRITEOFF_END_BACK");
		// Each plugin reached through callAfter is checked against its own type id list, so a
		// plugin that does not list typeId is skipped without being called.
		pluginProxy.callAfter(obj -> {
			IUnWfEndWriteBackPlugin p = (IUnWfEndWriteBackPlugin) obj;
			if(CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)) {
				p.endWriteBack(dbRouteKey, records);
			}
			return null;
		});
	}

	/**
	 * 自动生成单据删除时触发
	 */
	public static void autoBillDelete(String billType, List<Long> idList, Long typeId) {
		DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(typeId);
		PluginProxy<IUnWriteOffPlugin> pluginProxy = PluginProxy.create(unWfPlugin, IUnWriteOffPlugin.class,
				"SCMC_UNWRITEOFF_COMMON");
		pluginProxy.callAfter(obj -> {
			IUnWriteOffPlugin p = (IUnWriteOffPlugin) obj;
			if(CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)) {
				p.autoBillDelete(billType, idList);
			}
			return null;
		});
	}

	/**
	 * 在核销记录删除前触发
	 */
	public static void beforeWfRecordDelete(List<DynamicObject> records, Long typeId, Boolean isCa) {
		DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(typeId);
		// The ca flag is set on the default plugin before the proxy is created, so the flag is
		// already in place when that plugin's hook runs.
		unWfPlugin.setCa(isCa);
		PluginProxy<IUnWriteOffPlugin> pluginProxy = PluginProxy.create(unWfPlugin, IUnWriteOffPlugin.class,
				"SCMC_UNWRITEOFF_COMMON");
		pluginProxy.callAfter(obj -> {
			IUnWriteOffPlugin p = (IUnWriteOffPlugin) obj;
			if(CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)) {
				p.beforeWfRecordDelete(records);
			}
			return null;
		});
	}

	/**
	 * 在反核销前触发
	 */
	public static void beforeBackWriteOff(DynamicObject records, WriteOffTypeConfig typeConfig) {
		DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
		PluginProxy<IUnWriteOffPlugin> pluginProxy = PluginProxy.create(unWfPlugin, IUnWriteOffPlugin.class,
				"SCMC_UNWRITEOFF_COMMON");
		pluginProxy.callAfter(obj -> {
			IUnWriteOffPlugin p = (IUnWriteOffPlugin) obj;
			if(CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
				p.beforeBackWriteOff(records);
			}
			return null;
		});
	}

	/**
	 * 构建回写依赖数据
	 */
	public static Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records,
			WriteOffTypeConfig typeConfig) {
		DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
		PluginProxy<IUnWriteOffPlugin> pluginProxy = PluginProxy.create(unWfPlugin, IUnWriteOffPlugin.class,
				"SCMC_UNWRITEOFF_COMMON");
		// Results from every matching plugin are merged into this one map through
		// CommonUtils.buildSqlMap. A plugin that returns null adds nothing, and when no plugin
		// matches the map is returned empty.
		Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
		pluginProxy.callAfter(obj -> {
			IUnWriteOffPlugin p = (IUnWriteOffPlugin) obj;
			if(CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
				Map<String, Map<String, List<Object[]>>> sqlMap = p.buildBackSql(records);
				if (sqlMap != null) {
					CommonUtils.buildSqlMap(map, sqlMap);
				}
			}
			return null;
		});
		return map;
	}

	/**
	 * 自定义反核销前校验
	 */
	public static boolean check(DynamicObject record, WriteOffTypeConfig typeConfig, boolean isCa) {
		DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
		unWfPlugin.setCa(isCa);
		PluginProxy<IUnWriteOffCheckPlugin> pluginProxy = PluginProxy.create(unWfPlugin, IUnWriteOffCheckPlugin.class,
				"SCMC_UNWRITEOFF_CHECK");
		pluginProxy.callAfter(obj -> {
			IUnWriteOffCheckPlugin p = (IUnWriteOffCheckPlugin) obj;
			// A matching plugin whose check returns false ends the check with a KDBizException
			// carrying the reversal-failure text.
			if(CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId()) && !p.check(record)) {
				throw new KDBizException(EngineLang.unWriteOffFail());
			}
			return null;
		});
		// Reaching this line means callAfter finished without an exception, so a rejection shows
		// up as the exception and never as false.
		return true;
	}
}
