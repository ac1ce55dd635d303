/*
 * Routes each un-write-off stage for one write-off type to a fixed set of business plugins and
 * combines what they return. An instance is bound to a single type id at construction, and each
 * hook filters its candidate plugins against that id through CommonUtils before delegating. The
 * isCa flag, set through setCa, selects a shorter candidate list in check and
 * beforeWfRecordDelete, and it must be set before either is called because both unbox it. check
 * stops at the first failing plugin, the write-back and delete hooks only forward calls, and
 * buildBackSql merges every plugin's SQL map into one result.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArOriginalUnWFRecordWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArRevVerifyUnWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.FinArSaloutUnWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.AgencyUnWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin.ReturnAgencyUnWFPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.FeeShareInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.PurUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.taxc.CktsThreeBillUnWfWriteBackPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 反核销默认插件，按核销类型分发给各业务插件
 */
public class DefaultUnWfPlugin implements IKdtxUnWfPlugin, IUnWriteOffPlugin, IUnWfEndWriteBackPlugin, IUnWriteOffCheckPlugin {


    private static final Log logger = LogFactory.getLog(DefaultUnWfPlugin.class);

    /**
     * The single write-off type this dispatcher serves; it is reported by getWriteOffTypeIds and
     * is the id every candidate plugin is matched against.
     */
    private Long typeId;
    /**
     * Boxed flag read by check and beforeWfRecordDelete; it is never given a default here, so a
     * caller has to assign it with setCa first.
     */
    private Boolean isCa;

    public DefaultUnWfPlugin(Long typeId) {
        this.typeId = typeId;
    }

    /**
     * Returns a one-element set holding typeId, so the engine sees this dispatcher as registered
     * for exactly the type it was built with.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return Collections.singleton(typeId);
    }

    /**
     * 反核销校验
     *
     * @param record
     */
    @Override
    public boolean check(DynamicObject record) {
        List<IUnWriteOffCheckPlugin> plugins;
        // When isCa is true, the cal, fee-share and two AR receivable plugins are left out of the
        // candidates, leaving only the agency, sales order, sales contract and AR original-record
        // checks.
        if (isCa) {
            plugins = CommonUtils.getPlugins(new IUnWriteOffCheckPlugin[]{new AgencyUnWFPlugin(),
                    new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin()});
        } else {
            plugins = CommonUtils.getPlugins(new IUnWriteOffCheckPlugin[]{new AgencyUnWFPlugin(),
                    new ReturnAgencyUnWFPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new PurUnWriteOffInvokeCalCheckPlugin(),
                    new SaleUnWriteOffInvokeCalCheckPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new FeeShareInvokeCalPlugin(),
                    new ArRevVerifyUnWriteOffPlugin(),
                    new FinArSaloutUnWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin()});
        }
        // Plugins whose declared type ids make CommonUtils.isJump true for typeId are passed over
        // without running their check.
        for (IUnWriteOffCheckPlugin plugin : plugins) {
            if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                continue;
            }
            long start = System.currentTimeMillis();
            // A false result aborts the whole un-write-off with the localized failure message
            // rather than returning false, so this method returns true only when every plugin that
            // was not skipped passes.
            if (!plugin.check(record)) {
                throw new KDBizException(EngineLang.unWriteOffFail());
            }
            // Timing is logged only for plugins that passed, because a failing check throws before
            // this point.
            long end = System.currentTimeMillis();
            logger.info("反核销校验插件" + plugin.getClass().getName() + "执行时间:" + (end - start) + "ms");
        }
        return true;
    }

    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        List<IUnWfEndWriteBackPlugin> plugins = CommonUtils.getPlugins(new IUnWfEndWriteBackPlugin[]{new WriteBackVerifyStatusPlugin(),
                new CktsThreeBillUnWfWriteBackPlugin()});
        // Unlike check and buildBackSql, which skip on isJump, the hooks from here on run a plugin
        // only when CommonUtils.isContain reports that its ids include typeId.
        for (IUnWfEndWriteBackPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                plugin.endWriteBack(DBRouteKey,records);
            }
        }
    }

    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        // Only the two agency plugins take part in deleting bills that were created automatically;
        // billType and idList are handed to them unchanged.
        List<IUnWriteOffPlugin> plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[]{new AgencyUnWFPlugin(), new ReturnAgencyUnWFPlugin()});
        for (IUnWriteOffPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                plugin.autoBillDelete(billType, idList);
            }
        }
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        List<IUnWriteOffPlugin> plugins;
        // For the isCa case only the sales contract and sales order plugins are offered a chance
        // to act before records are deleted; otherwise the cal and AR plugins are offered too.
        if (isCa) {
            logger.info("调用冲销插件beforeWfRecordDelete");
            plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[]{new SalContractBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin()});
        } else {
            plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[]{new PurUnWriteOffInvokeCalPlugin(),
                    new SalContractBackWriteOffPlugin(),
                    new SalOrderBackWriteOffPlugin(),
                    new SaleUnWriteOffInvokeCalPlugin(),
                    new ArRevVerifyUnWriteOffPlugin(),
                    new FinArSaloutUnWriteOffPlugin(),
                    new ArOriginalUnWFRecordWriteOffPlugin()});
        }
        for (IUnWriteOffPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                plugin.beforeWfRecordDelete(records);
            }
        }
    }

    @Override
    public void beforeBackWriteOff(DynamicObject record) {
        // No built-in plugins are passed here, so any delegate for this hook can only come from
        // what CommonUtils.getPlugins adds itself.
        List<IUnWriteOffPlugin> plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[0]);
        for (IUnWriteOffPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                plugin.beforeBackWriteOff(record);
            }
        }
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        List<IUnWriteOffPlugin> plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[]{new AgencyUnWFPlugin(),
                new ReturnAgencyUnWFPlugin(),
                new SalOrderBackWriteOffPlugin(),
                new ArRevVerifyUnWriteOffPlugin(),
                new FinArSaloutUnWriteOffPlugin(),
                new ArOriginalUnWFRecordWriteOffPlugin()});
        //map<entityNumber,map<columnName,Object[]{value...}>>
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        // Plugins run in list order, and each one's map is folded into the shared result, so what
        // they contribute is combined according to CommonUtils.buildSqlMap.
        for (IUnWriteOffPlugin plugin : plugins) {
            if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                continue;
            }
            Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);
            // A plugin with nothing to write back may return null; it is skipped so buildSqlMap
            // never receives a null source.
            if (sqlMap == null) {
                continue;
            }
            CommonUtils.buildSqlMap(map, sqlMap);
        }
        return map;
    }

    /**
     * Exposes the raw Boolean, which stays null until setCa is called.
     */
    public Boolean getCa() {
        return isCa;
    }

    public void setCa(Boolean ca) {
        isCa = ca;
    }
}
