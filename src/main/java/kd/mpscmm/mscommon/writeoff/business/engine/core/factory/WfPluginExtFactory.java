/*
 * Routes each stage of a write-off run to its extension plugins, keyed by write-off type. Each
 * hook method builds a fresh DefaultWfPlugin from the type id and its extension params. It then
 * creates a PluginProxy for an extension point name and runs a callback on the plugins the proxy
 * supplies. The callback acts only on plugins whose getWriteOffTypeIds contains the current type
 * id. Lookup methods (strategies, main-field plugins, kdtx plugins) instead merge built-in
 * instances with registered ones and filter them directly. The hooks share no state beyond the
 * static logger, so each call stands alone and the caller decides the order of stages.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.MateralWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.FeeShareBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackMainBillPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsTeExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWfMainFieldPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.IncomeAndExportMainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MainWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfMainFieldCalPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Stateless holder of static helpers; every method works only on its arguments, so calls from
 * separate runs do not interfere.
 */
public class WfPluginExtFactory {

    /**
     * Shared logger that records which plugin ran for which hook, plus the inputs used when a
     * lookup fails.
     */
    private static final Log logger = LogFactory.getLog(WfPluginExtFactory.class);


    /**
     * 获取核销类别对应的核销策略插件
     *
     * @param typeConfig
     * @return
     */
    public static List<IWriteOffStrategyPlugin> execute(WriteOffTypeConfig typeConfig) {
        // Built-in strategies go first and registered ones are appended, so the result keeps that
        // order: built-ins, then extensions.
        List<IWriteOffStrategyPlugin> plugins = CommonUtils.getPlugins(new IWriteOffStrategyPlugin[]{new MateralWriteOffStrategy(), new CktsThreeBillWriteOffStrategy(),new CktsScqyWriteOffStrategy(),new PurOmWriteOffStrategy()});
        //扩展点
        PluginProxy<IWriteOffStrategyPlugin> pluginProxy = PluginProxy.create(IWriteOffStrategyPlugin.class, "SCMC_WRITEOFF_STRATEGY_PLUGIN");
        plugins.addAll(pluginProxy.getPlugins());
        // Keeps only plugins whose declared type ids contain this type's id; a plugin declaring
        // several types can appear in results for each of them.
        List<IWriteOffStrategyPlugin> strategyPluginList = new ArrayList<>(16);
        for (IWriteOffStrategyPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                strategyPluginList.add(plugin);
            }
        }
        return strategyPluginList;
    }

    /**
     * 生成队列后，数据处理
     *
     * @param writeOffQueueList 批量数据
     * @param generateBills 生成的单据
     * @param typeConfig 核销类别配置
     */
    public static void generateBillDeal(List<IWriteOffQueue> writeOffQueueList, List<GeneratorBillWf> generateBills, WriteOffTypeConfig typeConfig) {
        // The default plugin carries the type id and extension params into the proxy, so that
        // instance sees the same configuration as the type being processed.
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        // The callback returns null because this hook produces no result; plugins act by changing
        // writeOffQueueList or generateBills in place.
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("【" + typeConfig.getName() + "】执行核销扩展点generateBillDeal插件：" + p.getClass().getSimpleName());
                p.generateBillDeal(writeOffQueueList, generateBills);
            }
            return null;
        });
    }

    /**
     * 流水处理开始
     *
     * @param dataEntities
     */
    public static void start(final DynamicObject[] dataEntities, WriteOffTypeConfig typeConfig) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        // Each matching plugin receives the same dataEntities array, so any change one plugin
        // makes is visible to the plugins called after it.
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点start插件：" + p.getClass().getSimpleName());
                p.start(dataEntities);
            }
            return null;
        });
    }

    /**
     * 准备扩展字段
     *
     * @param typeConfig
     * @return
     */
    public static Map<String, Set<String>> getPrePareFieldMap(WriteOffTypeConfig typeConfig) {
        // Accumulates field keys from every matching plugin; an empty map comes back when no
        // plugin matches.
        Map<String, Set<String>> prepareFieldMap = new HashMap<>(16);
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点字段加载插件：" + p.getClass().getSimpleName());
                Map<String, Set<String>> propKeys = p.preparePropKey();
                // Merges this plugin's entity-to-field-key sets into the shared map through
                // MapUtils.addSet rather than overwriting it, so keys from several plugins for one
                // entity end up together.
                MapUtils.addSet(prepareFieldMap, propKeys);
            }
            return null;
        });
        return prepareFieldMap;
    }

    /**
     * 核销处理前
     *
     * @param candidateQueues
     */
    public static void beforeWfStrategy(List<IWriteOffQueue> candidateQueues, WriteOffTypeConfig typeConfig) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("【" + typeConfig.getName() + "】执行核销扩展点beforeWfStrategy插件：" + p.getClass().getSimpleName());
                // The first argument is passed as null; plugins get only the candidate queues and
                // change them in place.
                p.beforeWfStrategy(null, candidateQueues);
            }
            return null;
        });
    }

    /**
     * Builds one args object per write-off object, unwrapping the type and bill configuration
     * entities from the object's config wrappers via getObj.
     */
    private static List<WriteOffObjectArgs> batchWriteObjectChangeArgs(List<WriteOffObject> writeOffObjects) {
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

    /**
     * Same conversion for bare bases, but the type and bill entities are read from the base
     * itself, because no config wrappers are available here.
     */
    private static List<WriteOffObjectArgs> batchWriteBaseChangeArgs(List<WriteOffObjectBase> writeOffObjects) {
        List<WriteOffObjectArgs> list = new ArrayList<>(16);
        for (WriteOffObjectBase base : writeOffObjects) {
            WriteOffObjectArgs args = new WriteOffObjectArgs();
            args.setWriteOffObjectBase(base);
            args.setTypeConfig(base.getWfTypeEntity());
            args.setWriteOffBillConfig(base.getWfBillEntity());
            list.add(args);
        }
        return list;
    }

    /**
     * Single-object form of the wrapper-based conversion, for callers that handle one object at a
     * time.
     */
    public static WriteOffObjectArgs writeObjectChangeArgs(WriteOffObject writeOffObject) {
        WriteOffObjectArgs args = new WriteOffObjectArgs();
        args.setWriteOffObjectBase(writeOffObject.getWriteOffObjectBase());
        args.setTypeConfig(writeOffObject.getTypeConfig().getObj());
        args.setWriteOffBillConfig(writeOffObject.getWriteOffBillConfig().getObj());
        return args;
    }

    /**
     * 生成botp时返回扩展的参数
     *
     * @param writeOffObjects
     * @return
     */
    public static Map<String, String> botpParams(List<WriteOffObjectBase> writeOffObjects, WriteOffTypeConfig typeConfig){
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        // Parameters returned by all matching plugins are merged into this map; if two plugins
        // return the same key, the plugin called later wins.
        Map<String, String> map = new HashMap<>(8);
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("【" + typeConfig.getName() + "】执行核销扩展点botpParams插件：" + p.getClass().getSimpleName());
                // A fresh args list is built for each matching plugin, so one plugin cannot change
                // the args another plugin receives.
                map.putAll(p.botpParams(batchWriteBaseChangeArgs(writeOffObjects)));
            }
            return null;
        });
        return map;
    }

    /**
     * 核销记录生成前
     *
     * @param recordBill
     * @param schemeContextConfig
     */
    public static void beforeWfRecordGenerate(DynamicObject recordBill, WriteOffTypeConfig typeConfig, SchemeContextConfig schemeContextConfig) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        // Unlike most hooks, this one also passes the scheme's write-off mode to the default
        // plugin, so mode-dependent record logic can read it.
        wfPlugin.setWfMode(schemeContextConfig.getWfMode());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("【" + typeConfig.getName() + "】执行核销扩展点beforeWfRecordGenerate插件：" + p.getClass().getSimpleName());
                p.beforeWfRecordGenerate(recordBill);
            }
            return null;
        });
    }

    /**
     * 核销记录生成后
     *
     * @param records
     * @param wfMode
     */
    public static void afterWfRecordStrategy(List<DynamicObject> records, Long typeId, String wfMode, Map<String, Object> wfExtParams) {
        // Logs the incoming extension params as JSON before dispatch, because this overload takes
        // a raw type id and params rather than a type config.
        logger.info("传入扩展参数:" + JSONObject.toJSONString(wfExtParams));
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeId);
        wfPlugin.setWfMode(wfMode);
        wfPlugin.setWfExtParams(wfExtParams);
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            // Plugins are matched against the typeId argument directly, since no type config
            // exists here.
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)) {
                logger.info("执行核销扩展点afterWfRecordStrategy插件：" + p.getClass().getSimpleName());
                p.afterWfRecordStrategy(records);
            }
            return null;
        });
    }

    public static void afterWfAutoGenerate(List<DynamicObject> generateBills, WriteOffTypeConfig typeConfig) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        // Matching plugins receive the bills produced by automatic generation and may act on them
        // after they are created.
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点afterWfAutoGenerate插件：" + p.getClass().getSimpleName());
                p.afterWfAutoGenerate(generateBills);
            }
            return null;
        });
    }

    /**
     * 流水处理完成
     *
     * @param dataEntities
     */
    @Deprecated
    public static void destory(final DynamicObject[] dataEntities, WriteOffTypeConfig typeConfig) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        // Kept for older callers of the completion hook; it dispatches the same way as start.
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点destory插件：" + p.getClass().getSimpleName());
                p.destory(dataEntities);
            }
            return null;
        });
    }

    /**
     * 校验数据是否合法
     *
     * @param record
     * @return boolean
     */
    public static boolean check(final DynamicObject record, WriteOffTypeConfig typeConfig) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        // Uses the check extension point rather than the common plugin point, so only
        // IWriteOffCheckPlugin implementations take part.
        PluginProxy<IWriteOffCheckPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffCheckPlugin.class, "SCMC_WRITEOFF_CHECK");
        pluginProxy.callAfter(plugin -> {
            IWriteOffCheckPlugin p = (IWriteOffCheckPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点check插件：" + p.getClass().getSimpleName());
                // The first matching plugin that rejects the record stops the run with a
                // validation exception; plugins after it are not reached.
                if (!p.check(record)) {
                    throw new KDBizException(EngineLang.writeOffValidateFail());
                }
            }
            return null;
        });
        // Reaching this line means no plugin rejected the record, so the method returns true or
        // throws and never returns false.
        return true;
    }


    public static boolean checkWithoutException(final DynamicObject record, WriteOffTypeConfig typeConfig) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffCheckPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffCheckPlugin.class, "SCMC_WRITEOFF_CHECK");
        // Non-matching plugins contribute true, so only a matching plugin can cause a false
        // result.
        List<Boolean> booleans = pluginProxy.callAfter(plugin -> {
            IWriteOffCheckPlugin p = (IWriteOffCheckPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点checkWithoutException插件：" + p.getClass().getSimpleName());
                if (!p.checkWithoutException(record)) {
                    return false;
                }
            }
            return true;
        });
        // The result is false if any plugin returned false. An empty result list, when no plugins
        // are supplied, yields true.
        boolean present = booleans.stream().filter(a -> !a).findAny().isPresent();
        return !present;
    }

    /**
     * 核销流水处理结束，单据调后处理
     * @param dbRouteKey
     * @param records
     * @param typeId
     * @param wfExtParams
     */
    public static void endWriteBack(String dbRouteKey, List<DynamicObject> records, Long typeId , Map<String, Object> wfExtParams) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeId);
        wfPlugin.setWfExtParams(wfExtParams);
        // The end-write-back step has its own extension point, and the routing key is passed
        // through so plugins can reach the right data source.
        PluginProxy<IWfEndWriteBackPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWfEndWriteBackPlugin.class, "SCMC_WRITEOFF_END_BACK");
        pluginProxy.callAfter(plugin -> {
            IWfEndWriteBackPlugin p = (IWfEndWriteBackPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)) {
                logger.info("执行核销扩展点endWriteBack插件：" + p.getClass().getSimpleName());
                p.endWriteBack(dbRouteKey , records);
            }
            return null;
        });
    }

    /**
     * 构建反写sql
     *
     * @param records
     * @return java.util.Map<java.lang.String, java.util.Map<java.lang.String, java.util.List<java.lang.Object[]>>>
     */
    public static Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records, WriteOffTypeConfig typeConfig) {
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(wfPlugin, IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        // Collects write-back SQL from all matching plugins: entity, then statement, then
        // parameter rows.
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        pluginProxy.callAfter(plugin -> {
            IWriteOffPlugin p = (IWriteOffPlugin) plugin;
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点buildBackSql插件：" + p.getClass().getSimpleName());
                Map<String, Map<String, List<Object[]>>> sqlMap = p.buildBackSql(records);
                // A plugin with nothing to write back may return null; it is skipped and not
                // merged.
                if (sqlMap != null) {
                    CommonUtils.buildSqlMap(map, sqlMap);
                }
            }
            return null;

        });
        return map;
    }

    /**
     * 获取单据主字段插件
     *
     * @param pluginField
     * @param wfTypeBillEntryId
     * @return
     */
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginField, Long wfTypeBillEntryId) {
        // Resolves the one main-field plugin that serves this bill entry for the given dynamic
        // field key.
        logger.info("getWfMainFiledPlugin获取主字段插件，类别单据:" + wfTypeBillEntryId);
        List<IWriteOffMainFieldCalPlugin> plugins = CommonUtils.getPlugins(new IWriteOffMainFieldCalPlugin[]{new PurWfMainFieldPlugin()  //采购订单核销主字段取值
                , new RevcfWfMainFieldPlugin()  //收入确认核销主字段取值
                , new SalContractMainFieldPlugin()  //销售合同核销主字段取值
                , new IncomeAndExportMainWriteOffPlugin()
                , new MainWriteOffPlugin()
                , new CktsThreeBillWfMainFieldPlugin()
                , new CktsScqyExportMainWriteOffPlugin()
                , new CktsTeExportMainWriteOffPlugin()
                , new TcvatWfMainFieldCalPlugin()});
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = PluginProxy.create(IWriteOffMainFieldCalPlugin.class, "SCMC_WRITEOFF_MAIN_FIELD");
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // A plugin must both declare this bill entry id (a null id set counts as no match) and
            // report the same plugin field.
            boolean isWfBill = plugin.getWfTypeBillEntryId() != null && plugin.getWfTypeBillEntryId().contains(wfTypeBillEntryId);
            if (isWfBill && pluginField.equals(plugin.getPluginField())) {
                mainPluginList.add(plugin);
            }
        }
        // Exactly one match is required. For example, zero matches, or two plugins both claiming
        // field X for entry 100, raise an error naming X and 100; the loaded plugins are logged
        // first to help trace the cause.
        if (mainPluginList.size() != 1) {
            logger.info("动态字段已加载的插件信息:" + plugins);
            logger.info("核销单据分录id为:" + wfTypeBillEntryId);
            // The localized message uses positional placeholders that String.format fills with the
            // field key and entry id on the next line.
            String erroInfo = ResManager.loadKDString("核销单据取值方式为动态字段时，需要配置一个主字段插件。动态字段标识[%1$s]，使用分录id[%2$s]", "WriteOffColumnConfig_0", "mpscmm-mscommon-writeoff", new Object[0]);
            throw new KDBizException(String.format(erroInfo, pluginField, wfTypeBillEntryId));
        }
        return mainPluginList.get(0);
    }

    /**
     * 获取单据主字段插件
     *
     * @param pluginName
     * @return
     */
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginName) {
        // Same pool of built-in plus registered main-field plugins, but selected by class name
        // instead of field and entry id.
        List<IWriteOffMainFieldCalPlugin> plugins = CommonUtils.getPlugins(new IWriteOffMainFieldCalPlugin[]{new PurWfMainFieldPlugin()  //采购订单核销主字段取值
                , new RevcfWfMainFieldPlugin()  //收入确认核销主字段取值
                , new SalContractMainFieldPlugin()  //销售合同核销主字段取值
                , new IncomeAndExportMainWriteOffPlugin()
                , new MainWriteOffPlugin()
                , new CktsThreeBillWfMainFieldPlugin()
                , new CktsTeExportMainWriteOffPlugin()
                , new CktsScqyExportMainWriteOffPlugin()
                , new TcvatWfMainFieldCalPlugin()});
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = PluginProxy.create(IWriteOffMainFieldCalPlugin.class, "SCMC_WRITEOFF_MAIN_FIELD");
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // Compares against the fully qualified class name, so pluginName must include the
            // package and a simple name never matches.
            if (pluginName.equals(plugin.getClass().getName())) {
                mainPluginList.add(plugin);
            }
        }
        // Zero matches, or the same class registered twice (say, built in and also through the
        // extension point), both end in the configuration error.
        if (mainPluginList.size() != 1) {
            logger.info("核销单据插件名称为:" + pluginName);
            throw new KDBizException(ResManager.loadKDString("核销单据取值方式为插件时，需要配置一个主字段插件。", "WriteOffColumnConfig_1", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        return mainPluginList.get(0);
    }

    /**
     * 获取核销类别对应的kdtx扩展插件
     *
     * @param typeId
     * @param wfExtParams
     * @return
     */
    public static List<IKdtxWfPlugin> kdtxWfPlugin(Long typeId, Map<String, Object> wfExtParams) {
        // Built-in kdtx write-back plugins come first and registered ones are appended; all are
        // then filtered by the type id.
        List<IKdtxWfPlugin> plugins = CommonUtils.getPlugins(new IKdtxWfPlugin[]{new FeeShareBackBillByPlugin()
                , new WriteBackBillByPlugin()
                , new MdcOminWriteBackBillByPlugin()
                , new MdcOmCmpWriteBackBillByPlugin()
                , new RevcfRedWriteBackBillByPlugin()
                , new WriteBackMainBillPlugin(),
                new SctmWriteBackBillByPlugin()});
        PluginProxy<IKdtxWfPlugin> pluginProxy = PluginProxy.create(IKdtxWfPlugin.class, "SCMC_WRITEOFF_KDTX");
        plugins.addAll(pluginProxy.getPlugins());
        List<IKdtxWfPlugin> pluginList = new ArrayList<>(16);
        for (IKdtxWfPlugin plugin : plugins) {
            // The returned plugins keep built-in-first order, and that order is the one the caller
            // iterates.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                pluginList.add(plugin);
            }
        }
        return pluginList;
    }

    /**
     * 过滤核销对象
     *
     * @param writeOffObjects
     * @param typeConfig
     */
    public static void filterCondition(List<WriteOffObject> writeOffObjects, WriteOffTypeConfig typeConfig) {
        //记录扩展点插件调用链耗时
        try(TraceSpan trace = Tracer.create("plugin-filterCondition-" + WfPluginExtFactory.class, "filterCondition()")){
            // Everything runs inside the trace span; the try-with-resources closes it even if a
            // plugin throws.
            DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
            wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
            PluginProxy<IFilterPlugin> pluginProxy = PluginProxy.create(wfPlugin, IFilterPlugin.class, "SCMC_WRITEOFF_FILTER");
            // Plugins receive args wrappers, not the write-off objects, and filter by removing
            // entries from this list.
            List<WriteOffObjectArgs> writeOffObjectArgs = batchWriteObjectChangeArgs(writeOffObjects);
            pluginProxy.callAfter(plugin -> {
                IFilterPlugin p = (IFilterPlugin) plugin;
                if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                    logger.info("【" + typeConfig.getName()+ "】执行核销扩展点filterCondition插件：" + p.getClass().getSimpleName());
                    p.filterCondition(writeOffObjectArgs);
                }
                return null;
            });
            // The filtered args list is compared with the original object list by size only; if
            // the sizes are equal, the objects are left untouched.
            if (writeOffObjectArgs.size() == writeOffObjects.size()) {
                logger.info("核销扩展点插件没有需要过滤的数据");
            } else {
                // Otherwise the object list is trimmed in place so that only objects still present
                // in the args list remain.
                removeWriteOffObject(writeOffObjects, writeOffObjectArgs);
            }
        }
    }

    /**
     * 移除被插件过滤的核销数据
     * @param writeOffObjects
     * @param writeOffObjectArgs
     */
    public static void removeWriteOffObject(List<WriteOffObject> writeOffObjects, List<WriteOffObjectArgs> writeOffObjectArgs) {
        // An empty args list means the plugins removed everything, so every object is dropped
        // without matching keys.
        if (writeOffObjectArgs.isEmpty()) {
            writeOffObjects.clear();
            logger.info("核销扩展点插件已经过滤掉所有数据");
            return;
        }
        // Collects the primary keys the plugins kept; args with a null key cannot be matched and
        // are skipped.
        Set<Object> filterWriteOffObjectId = new HashSet<>(writeOffObjectArgs.size());
        for (WriteOffObjectArgs writeOffObjectArg : writeOffObjectArgs) {
            Object pk = writeOffObjectArg.getWriteOffObjectBase().getPkValue();
            if (pk != null) {
                filterWriteOffObjectId.add(pk);
            }
        }
        Set<Object> writeOffObjectId = new HashSet<>(writeOffObjects.size());
        // Uses the iterator to remove while looping. For example, objects with keys 1, 2, 3 and
        // kept keys {1, 3} leave objects 1 and 3. Objects with a null key are never removed.
        for (Iterator<WriteOffObject> it = writeOffObjects.iterator(); it.hasNext(); ) {
            WriteOffObject curWriteOffObject = it.next();
            Object curObjectId = curWriteOffObject.getWriteOffObjectBase().getPkValue();
            if(curObjectId != null) {
                writeOffObjectId.add(curObjectId);
                if (!filterWriteOffObjectId.contains(curObjectId)) {
                    it.remove();
                }
            }
        }

    }

    /**
     * 获取分摊比例取值的分母
     * @param demonEntry 分摊行的分摊项
     * @param writeOffObject 要核销的数据
     * @return
     */
    public static BigDecimal getShareDenominator(DynamicObject demonEntry,List<WriteOffObjectBase> writeOffObject, WriteOffTypeConfig typeConfig) {
        // Asks registered denominator plugins in turn; no built-in fallback exists, so at least
        // one matching plugin must return a value.
        PluginProxy<IDenominatorGetPlugin> pluginProxy = PluginProxy.create(IDenominatorGetPlugin.class, "FEESHARE_DEMONBILL_MATCH");
        List<IDenominatorGetPlugin> plugins = pluginProxy.getPlugins();
        for (IDenominatorGetPlugin matchPlugin : plugins) {
            // A plugin applies only if its share-entry ids contain this entry's id; the first one
            // that returns a non-null denominator decides the result.
            if (CommonUtils.isContain(matchPlugin.getShareDemonEntryIds(), demonEntry.getLong("id"))) {
                logger.info("执行核销扩展点matchPlugin插件：" + matchPlugin.getClass().getSimpleName());
                BigDecimal plugDenom = matchPlugin.getDenominator(demonEntry, writeOffObject);
                if (plugDenom != null) {
                    return plugDenom;
                }
            }
        }
        // Reached when no plugin matches or every matching plugin returned null; the error is
        // built from the entry's parent object.
        throw new KDBizException(EngineLang.plsConfigMatchPlugin((DynamicObject) demonEntry.getParent()));
    }

    /**
     * 查看日志点扩展点
     * @param logs
     */
    public static void viewWfLog(List<DynamicObject> logs) {
        // Created without a default plugin, and the whole step is skipped when no extension
        // plugins are registered.
        PluginProxy<IWriteOffPlugin> pluginProxy = PluginProxy.create(IWriteOffPlugin.class, "SCMC_WRITEOFF_COMMON_PLUGIN");
        if(pluginProxy.getPlugins().size() > 0){
            // Groups logs by write-off type id. For example, logs of types 10, 10, 20 give {10:
            // two logs, 20: one log}.
            Map<Long, List<DynamicObject>> logMap = new HashMap<>(logs.size());
            for (DynamicObject log : logs) {
                // Each log must reference a write-off type object; the grouping relies on its id.
                Long wfTypeId = log.getDynamicObject("wftype").getLong("id");
                List<DynamicObject> value = logMap.getOrDefault(wfTypeId, new ArrayList<>(1));
                value.add(log);
                logMap.put(wfTypeId, value);
            }
            // Uses callReplace instead of callAfter, unlike the other hooks in this class.
            pluginProxy.callReplace(plugin -> {
                IWriteOffPlugin p = (IWriteOffPlugin) plugin;
                // Each plugin sees only the logs of the types it declares, and it is not called at
                // all when none of them have logs.
                List<DynamicObject> logObjects = getExtPluginLog(logMap, p.getWriteOffTypeIds());
                if (logObjects.size() > 0) {
                    logger.info("执行核销日志扩展点viewWfLog插件" + p.getClass().getSimpleName());
                    p.viewWfLog(logObjects);
                }
                return null;
            });
        }
    }

    /**
     * Gathers the logs for the given type ids in the set's iteration order. For example, ids {10,
     * 30} with logs only for 10 return those logs alone.
     */
    private static List<DynamicObject> getExtPluginLog(Map<Long, List<DynamicObject>> logMap, Set<Long> wfTypeIds) {
        List<DynamicObject> result = new ArrayList<>(16);
        for (Long typeId : wfTypeIds) {
            List<DynamicObject> logs = logMap.get(typeId);
            // Type ids with no logs are skipped, so the result can be empty but is never null.
            if(logs != null && !logs.isEmpty()){
                result.addAll(logs);
            }
        }
        return result;
    }

}
