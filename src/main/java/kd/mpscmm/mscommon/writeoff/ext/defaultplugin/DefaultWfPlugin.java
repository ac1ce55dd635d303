/*
 * Dispatches each write-off hook for one write-off type to a fixed list of concrete plugins. Each
 * hook builds its list through CommonUtils.getPlugins and forwards the call only to plugins that
 * pass a test on their getWriteOffTypeIds against this instance's typeId. Most hooks use
 * CommonUtils.isContain for that test; the filter, check and back-SQL hooks skip plugins with
 * CommonUtils.isJump instead. Before each forwarded call, wfExtParams is pushed into the plugin
 * with CommonHelper.setExtParam, so callers set it, and wfMode, before invoking hooks. Results are
 * combined per hook: checks stop at the first rejection, parameter and field maps are merged, and
 * back-SQL maps are folded into one.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.BusRedBlueVerifyWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FiBOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutWfRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.MateralWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.PurOmWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ActualShareMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.EstShareMatchPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.FeeShareBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.FeeShareInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.KITWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.KITWriteOffGeneratePlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.MdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffDealSwapplCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.RevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackMainBillPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteOffDealRecordCommomCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteOffDealRecordDataCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.FeeShareExpenseItemFilter;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.FeeShareStrategy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.material.WriteOffDealCalMaterialPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsScqyWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteBackPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.HxResultFormplugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.MatchRulePlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.TcvatWfWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/************************
* 工单插件
*/
@Deprecated
public class DefaultWfPlugin implements IWriteOffPlugin, IFilterPlugin, IKdtxWfPlugin, IWriteOffCheckPlugin, IWfEndWriteBackPlugin {

    /**
     * Used by afterWfRecordStrategy to print the extension parameters as JSON before each matching
     * plugin is run.
     */
    private static final Log logger = LogFactory.getLog(DefaultWfPlugin.class);

    /**
     * The write-off type this dispatcher serves, assigned only in the constructor. It is the value
     * every hook compares against each plugin's type ids to decide which plugins run.
     */
    private Long typeId;

    public DefaultWfPlugin(Long typeId){
        this.typeId = typeId;
    }

    /**
     * Read every time a hook or addPlugin constructs BusRedBlueVerifyWriteOffPlugin or
     * ArRevVerifyWriteOffPlugin. A setWfMode call therefore affects plugins built by later hook
     * calls, not ones already built.
     */
    private String wfMode;
    /**
     * Passed to each selected plugin through CommonHelper.setExtParam just before its hook runs.
     * It stays null until setWfExtParams is called.
     */
    private Map<String, Object> wfExtParams;

    /**
     * 作用：根据工单结果回写核销状态、核销次数等
     */
    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        // Plugins run in list order, so when both match this type the verify-status write-back
        // happens before the adjust-amount write-back.
        List<IWfEndWriteBackPlugin> plugins = CommonUtils.getPlugins(
                new WriteBackVerifyStatusPlugin(),  //回写核销单核销实体、核销状态、核销次数
                new CktsThreeBillWriteBackPlugin()  //回写调整金额
        );
        for(IWfEndWriteBackPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.endWriteBack(DBRouteKey, records);
            }
        }
    }

    @Override
    public void filterCondition(List<WriteOffObjectArgs> writeOffObjects) {
        // Exclusion here uses isJump rather than the isContain test of the write-back hooks. The
        // same writeOffObjects list object is handed to each remaining plugin in turn.
        List<IFilterPlugin> plugins = CommonUtils.getPlugins(
                new FeeShareExpenseItemFilter()  //费用分摊-按费用项目过滤
        );
        for(IFilterPlugin plugin : plugins){
            if(CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)){
                continue;
            }
            plugin.filterCondition(writeOffObjects);
        }
    }

    /**
     * Fails fast. The first selected plugin that returns false raises KDBizException with the
     * validate-fail message, and later plugins are not consulted. True is returned only when every
     * selected plugin passes or none applies to this type.
     */
    @Override
    public boolean check(DynamicObject recordBill) {
        List<IWriteOffCheckPlugin> plugins = CommonUtils.getPlugins(
                new KITWriteOffCheckPlugin(),
                new SalContractWriteOffPlugin(),
                new SalOrderWriteOffPlugin()  //销售订单核销检查
        );
        for(IWriteOffCheckPlugin plugin : plugins){
            if(CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)){
                continue;
            }
            CommonHelper.setExtParam(plugin, wfExtParams);
            if(!plugin.check(recordBill)){
                throw new KDBizException(EngineLang.writeOffValidateFail());
            }
        }
        return true;
    }

    /**
     * Same walk as check, but over a different plugin list and without an exception. It returns
     * false at the first plugin that rejects recordBill, and true otherwise, including when no
     * plugin applies.
     */
    @Override
    public boolean checkWithoutException(DynamicObject recordBill) {
        List<IWriteOffCheckPlugin> plugins = CommonUtils.getPlugins(
                new CktsThreeBillWriteOffCheckPlugin(),  //出口退税-三单关联-审核检查结果
                new CktsScqyWriteOffCheckPlugin()  //出口退税-生产企业出口申报明细-退税确认
        );
        for(IWriteOffCheckPlugin plugin : plugins){
            if(CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)){
                continue;
            }
            CommonHelper.setExtParam(plugin, wfExtParams);
            if(!plugin.checkWithoutException(recordBill)){
                return false;
            }
        }
        return true;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // The dispatcher claims exactly its own type, a one-element set holding typeId.
        return Collections.singleton(typeId);
    }

    @Override
    public void start(DynamicObject[] dataEntities) {
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
        );
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.start(dataEntities);
            }
        }
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        // Field keys are gathered from the combined addPlugin list rather than from one hook's
        // list, and each matching plugin's result is merged into the same map by MapUtils.addSet.
        List<IWriteOffBasePlugin> plugins = addPlugin();
        Map<String, Set<String>> prepareFieldMap = new HashMap<>(16);
        for (Object object : plugins) {
            // The list's element type is already IWriteOffBasePlugin, so this instanceof test only
            // filters out null entries, for which instanceof is false.
            if(object instanceof IWriteOffBasePlugin){
                IWriteOffBasePlugin plugin = (IWriteOffBasePlugin)object;
                if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                    CommonHelper.setExtParam(plugin, wfExtParams);
                    MapUtils.addSet(prepareFieldMap, plugin.preparePropKey());
                }
            }
        }
        return prepareFieldMap;
    }

    /**
     * Built anew on every call, so the two mode-dependent plugins receive the wfMode current at
     * that moment.
     */
    private List<IWriteOffBasePlugin> addPlugin() {
        return CommonUtils.getPlugins(
                new WriteBackVerifyStatusPlugin(),  //回写核销单核销实体、核销状态、核销次数
                new CktsThreeBillWriteBackPlugin(),  //回写调整金额
                new ActualShareMatchPlugin(),  //费用分摊-实际分摊单匹配
                new EstShareMatchPlugin(),  //费用分摊-分摊比例匹配
                new FiBOTPLinkMatcherNewPlugin(),
                new BOTPLinkMatcherNewPlugin(),  ///库存核算-多管理部门关联匹配，-源单金额汇总
                new MatchRulePlugin(),  //进项税转出生成工单
                new FinArSaloutWfRecordWriteOffPlugin(),  //应收单-核销结果处理
                new ArOriginalWFRecordWriteOffPlugin(),
                new FeeShareExpenseItemFilter(),  //费用分摊-按费用项目过滤
                new SalContractWriteOffPlugin(),  //销售合同核销核销检查
                new SalOrderWriteOffPlugin(),  //销售订单核销核销检查
                new AgencyWFPlugin(),
                new ReturnAgencyWFPlugin(),
                new BusRedBlueVerifyWriteOffPlugin(wfMode),
                new PurWriteOffDealSwapplCalPlugin(),  //采购发票抵扣明细-核销结果处理
                new WriteOffDealRecordCommomCalPlugin(),  //公共--核销结果处理
                new WriteOffDealRecordDataCalPlugin(),  //公共--生成核销详情表
                new HxResultFormplugin(),
                new CktsThreeBillWriteOffPlugin(),
                new ArRevVerifyWriteOffPlugin(wfMode),
                new TcvatWfWriteOffPlugin(),
                new PurWriteOffInvokeCalPlugin(),  //采购核销卡片计算
                new SaleWriteOffInvokeCalPlugin(),  //销售核销卡片计算
                new WriteOffDealCalMaterialPlugin(),  //物料汇总更新
                new FeeShareInvokeCalPlugin(),  //费用分摊卡片计算
                new MateralWriteOffStrategy(),  //物料订单核销策略
                new CktsScqyWriteOffStrategy(),  //出口退税-生产企业出口申报明细-退税确认
                new PurOmWriteOffStrategy(),  //采购订单核销策略
                new FeeShareBackBillByPlugin(),  //费用分摊-回写源单核销详情状态
                new WriteBackBillByPlugin(),  //回写源单核销状态
                new MdcOminWriteBackBillByPlugin(),  //VMI生产订单核销单回写VMI入库单
                new MdcOmCmpWriteBackBillByPlugin(),
                new RevcfRedWriteBackBillByPlugin(),
                new WriteBackMainBillPlugin(),
                new SctmWriteBackBillByPlugin(),
                new FeeShareStrategy()  //费用分摊核销策略
        );
    }


    /**
     * 选择核销场景之前
     */
    @Override
    public void beforeWfStrategy(DynamicObject schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
        );
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.beforeWfStrategy(null, candidateQueues);
            }
        }
    }

    /**
     * 设置工单的创单参数
     */
    @Override
    public Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
        // Results are merged with putAll, so a later plugin in the list replaces an earlier
        // plugin's value for the same key. The 8 is only the initial capacity.
        Map<String,String> map = new HashMap<String, String>(8);
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
        );
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                map.putAll(plugin.botpParams(writeOffObjects));
            }
        }

        return map;
    }

    /**
     * 创单处理
     */
    @Override
    public void generateBillDeal(List<IWriteOffQueue> list, List<GeneratorBillWf> generateBills) {
        // The same list and generateBills objects are passed to both agency plugins in order, so
        // anything the first one changes is visible to the second.
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
                new AgencyWFPlugin(),
                new ReturnAgencyWFPlugin()
        );
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.generateBillDeal(list, generateBills);
            }
        }
    }

    @Override
    public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
        // Each matching plugin gets the same generateBills list, in the order agency, return
        // agency, then original receivable record.
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
                new AgencyWFPlugin(),
                new ReturnAgencyWFPlugin(),
                new ArOriginalWFRecordWriteOffPlugin()
        );
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.afterWfAutoGenerate(generateBills);
            }
        }
    }

    /**
     * 生成记录表之前
     */
    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        // All selected plugins work on the same recordBill in list order. The red-blue and
        // deduction-detail plugins run first, then the common result handling and detail
        // generation, then the tax and receivable plugins.
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
                new BusRedBlueVerifyWriteOffPlugin(wfMode),
                new PurWriteOffDealSwapplCalPlugin(),  //采购发票抵扣明细-核销结果处理
                new WriteOffDealRecordCommomCalPlugin(),  //公共--核销结果处理
                new WriteOffDealRecordDataCalPlugin(),  //公共--生成核销详情表
                new HxResultFormplugin(),
                new CktsThreeBillWriteOffPlugin(),
                new ArRevVerifyWriteOffPlugin(wfMode),
                new TcvatWfWriteOffPlugin(),
                new FinArSaloutWfRecordWriteOffPlugin(),  //应收单-核销结果处理
                new ArOriginalWFRecordWriteOffPlugin());
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.beforeWfRecordGenerate(recordBill);
            }
        }
    }

    /**
     * 生成记录表之后处理
     */
    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        // Order matters for the shared records list. The purchase and sale card calculations run
        // before the material summary and fee-share calculations, and the receivable plugins run
        // last.
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
                new BusRedBlueVerifyWriteOffPlugin(wfMode),
                new PurWriteOffInvokeCalPlugin(),   //采购核销卡片计算
                new SalContractWriteOffPlugin(),  //销售合同核销核销检查
                new SaleWriteOffInvokeCalPlugin(),   //销售核销卡片计算
                new SalOrderWriteOffPlugin(),  //销售订单核销核销检查
                new WriteOffDealCalMaterialPlugin(),
                new FeeShareInvokeCalPlugin(),  //费用分摊卡片计算
                new ArRevVerifyWriteOffPlugin(wfMode),  //应收抵销
                new FinArSaloutWfRecordWriteOffPlugin(),   //应收单-核销结果处理
                new KITWriteOffGeneratePlugin(),
                new ArOriginalWFRecordWriteOffPlugin()
        );
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                // Logged once per matching plugin, just before the parameters are handed to it.
                logger.info("扩展参数DefaultWfPlugin:"+ JSONObject.toJSONString(wfExtParams));
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.afterWfRecordStrategy(records);
            }
        }
    }

    /**
     * 主单数据更新
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // Each plugin returns a two-level string-keyed map of parameter-row lists. Null results
        // are skipped and the rest are folded into one map by CommonUtils.buildSqlMap. The
        // returned map is therefore empty, never null, when no plugin applies.
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
                new AgencyWFPlugin(),  //代购
                new ReturnAgencyWFPlugin(),  //代购退货
                new SalOrderWriteOffPlugin(),   //销售订单工单拆分插件 销售订单金额回写数据库
                new ArOriginalWFRecordWriteOffPlugin(),  //工单生成 应收单金额回写数据库
                new FinArSaloutWfRecordWriteOffPlugin()  //工单生成 应收单金额回写数据库
        );
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)){
                continue;
            }
            CommonHelper.setExtParam(plugin, wfExtParams);
            Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);
            if(sqlMap==null){
                continue;
            }
            CommonUtils.buildSqlMap(map, sqlMap);
        }
        return map;
    }

    /**
     * 数据处理完，资源进行回收
     */
    @Override
    public void destory(DynamicObject[] dataEntities) {
        List<IWriteOffPlugin> plugins = CommonUtils.getPlugins(
        );
        for(IWriteOffPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.destory(dataEntities);
            }
        }
    }

    @Override
    public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> kdtxRecordParam) {
        List<IKdtxWfPlugin> plugins = CommonUtils.getPlugins(
        );
        for(IKdtxWfPlugin plugin : plugins){
            if(CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)){
                CommonHelper.setExtParam(plugin, wfExtParams);
                plugin.kdtxWfPlugin(records, kdtxRecordParam);
            }
        }
    }

    public String getWfMode() {
        return wfMode;
    }

    /**
     * Set this before hooks that build mode-dependent plugins. The value is kept exactly as given,
     * null included.
     */
    public void setWfMode(String wfMode) {
        this.wfMode = wfMode;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    /**
     * Call this before any hook; until then every plugin receives null through
     * CommonHelper.setExtParam.
     */
    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }
}
