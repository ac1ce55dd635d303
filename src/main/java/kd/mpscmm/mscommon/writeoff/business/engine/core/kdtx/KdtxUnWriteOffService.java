package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.AutoBilParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBillConf;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 反冲销分布式服务
 */
public class KdtxUnWriteOffService {
    private static final Log logger = LogFactory.getLog(KdtxUnWriteOffService.class);
    //业务标识
    private List<String> businessInfos;
    //反冲销服务类型
    Map<Long, WriteOffTypeConfig> wfTypeMap = new HashMap<>(8);
    //是否核销
    private boolean isChargeOff = false;
    //是否异步
    private boolean isAysn = false;

    /**
     * The set is copied into a list because every dispatch reads businessInfos.get(0), so it must
     * be non-empty; which element comes first follows the set's iteration order.
     */
    public KdtxUnWriteOffService(Set<String> businessInfos, Map<Long, WriteOffTypeConfig> wfTypeMap, boolean isChargeOff, boolean isAysn) {
        this.businessInfos = new ArrayList<>(businessInfos);
        this.wfTypeMap = wfTypeMap;
        this.isChargeOff = isChargeOff;
        this.isAysn = isAysn;
    }

    /**
     * 删除集群调用
     *
     * @param autoBills 自动单据参数
     */
    public void deleteAutoGeneBillService(List<DeleteAutoBill> autoBills) {
        // Configs from all DeleteAutoBill entries are grouped by bill type so that each bill type
        // gets exactly one remote call; for example, configs of types A, B, A give two calls, with
        // A carrying two params.
        Map<String, List<AutoBilParam>> map = new HashMap<>(16);
        for (DeleteAutoBill autoBill : autoBills) {
            List<AutoBillConf> autoBillConfigs = autoBill.getAutoBillConfigs();
            for (AutoBillConf billConf : autoBillConfigs) {
                String billType = billConf.getBillType();
                AutoBilParam bilParam = new AutoBilParam(billType, billConf.getWfTypeId(), billConf.getId());
                List<AutoBilParam> params = map.get(billType);
                // A missing group is created here, and the put below stores it. Re-putting an
                // existing list is harmless because it is the same object.
                if (params == null) {
                    params = new ArrayList<>(16);
                }
                params.add(bilParam);
                map.put(billType, params);
            }
        }
        // Each bill type is sent separately. An exception stops the loop, leaving the bill types
        // dispatched earlier already sent.
        for (Map.Entry<String, List<AutoBilParam>> entry : map.entrySet()) {
            String billKey = entry.getKey();
            List<AutoBilParam> value = entry.getValue();
            BackWfParam commonParam = new BackWfParam();
            commonParam.setBillNumber(billKey);
            commonParam.setAutoBilParams(value);
            try {
                ECServiceHelper.execute("msmod_backwriteoff",
                        "msmod_backwf_autobill_delete",
                        "mpscmm", "mscommon",
                        "AutoGenerateBillDeleteService", businessInfos,
                        businessInfos.get(0),
                        commonParam, isAysn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }


    /**
     * 核销记录反写单据
     *
     * @param map       反写sql
     * @param recordMap 核销记录
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> map, Map<Long, List<DynamicObject>> recordMap) {
        //反写单据
        backBillDeal(map, recordMap);
    }

    /**
     * 反写单据处理
     *
     * @param map       反写单据单据sql
     * @param recordMap 核销记录
     */
    private void backBillDeal(Map<String, Map<String, List<Object[]>>> map, Map<Long, List<DynamicObject>> recordMap) {
        // A null or empty SQL map means there is nothing to write back. The records are then not
        // serialized at all.
        if (MapUtils.isEmpty(map)) {
            return;
        }

        // 集群调用,序列化核销记录
        Map<String, String[]> recordSerMap = resolveRecordMap(recordMap);
        //反写单据
        for (Map.Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : map.entrySet()) {
            BackWfParam commonParam = new BackWfParam();
            // The outer key is the database route. It is stored in the param and also passed as
            // the routing argument of the call, so each route's SQL runs against its own database.
            String dbRout = sqlBuilderEntry.getKey();
            commonParam.setDbRout(dbRout);
            Map<String, List<Object[]>> value = sqlBuilderEntry.getValue();
            commonParam.setParam(value);
            commonParam.setRecordMap(recordSerMap);
            // The charge-off flag from the constructor lets the remote write-back tell a
            // charge-off reversal from an ordinary one.
            commonParam.setChargeOff(isChargeOff);
            try {
                logger.info("执行操作backBillDeal");
                ECServiceHelper.execute("msmod_backwriteoff",
                        "msmod_backwf_writeback",
                        "mpscmm", "mscommon", dbRout,
                        "ReWfBackWriteService", businessInfos, commonParam, businessInfos.get(0), isAysn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    /**
     * 核销记录反写插件
     *
     * @param recordMap 核销记录
     */
    public void kdtxUnWfPlugin(Map<Long, List<DynamicObject>> recordMap) {
        //执行插件
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            // Plugins are looked up per write-off type, and each plugin gets its own remote call
            // carrying the same record ids.
            List<IKdtxUnWfPlugin> iKdtxUnWfPluginPlugins = UnWfPluginExtFactory.kdtxBackWfPlugin(wfTypeId);
            for (IKdtxUnWfPlugin plugin : iKdtxUnWfPluginPlugins) {
                BackWfParam commonParam = new BackWfParam();
                List<Object> ids = recordList.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
                // recordList.get(0) requires every group to be non-empty; an empty list throws
                // before any call for that type. The entity name of the first record is taken as
                // the bill number for the whole group.
                commonParam.setBillNumber(recordList.get(0).getDataEntityType().getName());
                // Only the plugin's class name is sent, so the remote service has to resolve the
                // plugin from that name rather than receive the instance.
                commonParam.setValue(plugin.getClass().getName());
                commonParam.setTypeId(wfTypeId);
                commonParam.setRecordIds(ids);
                try {
                    ECServiceHelper.execute("msmod_backwriteoff",
                            "msmod_backwf_plugin",
                            "mpscmm", "mscommon", "scm",
                            "BackWfPluginService", businessInfos, commonParam, businessInfos.get(0), isAysn);
                } catch (Exception e) {
                    logger.error("调用最终一致性失败。", e);
                    throw new KDBizException(EngineLang.kdtxCallFail(e));
                }
            }
        }
    }

    /**
     * 序列化核销记录并封装成Map
     *
     * @param recordMap 核销记录
     * @return Map<String, String [ ]> 序列后的核销记录
     */
    private Map<String, String[]> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        Map<String, String[]> recordSerMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            // Empty groups are skipped, which also makes records[0] below safe.
            if (recordList.isEmpty()) {
                continue;
            }
            DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
            String[] serializes = DynamicSerializeHelper.serializeTwo(records);
            // The key joins the type id and entity name, for example type 100 with entity name E
            // gives "100#E", so the receiver can recover both from the key alone.
            String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
            recordSerMap.put(key, serializes);
        }
        return recordSerMap;
    }

    /**
     * 核销记录删除
     *
     * @param recordMap 核销记录
     */
    public void kdtxDeleteWriteOffRecord(Map<Long, List<DynamicObject>> recordMap) {
        // Passing null parameters marks this path as plain deletion, with no charge-off data.
        wfRecordDeal(recordMap, null);
    }

    /**
     * 核销记录转CA
     *
     * @param recordMap 核销记录
     */
    public void kdtxCaWriteOffRecord(Map<Long, List<DynamicObject>> recordMap, Map<String, Object> paramMap) {
        wfRecordDeal(recordMap, paramMap);
    }

    /**
     * 处理核销记录的删除或者转CA操作
     *
     * @param recordMap 核销记录
     * @param paramMap  冲销时传递的参数
     */
    private void wfRecordDeal(Map<Long, List<DynamicObject>> recordMap, Map<String, Object> paramMap) {
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            // Only the writeoffrecordbill field is loaded for the type. That field's number names
            // the record bill that the remote service acts on.
            DynamicObject wfType = BusinessDataServiceHelper.loadSingleFromCache(wfTypeId, "msmod_writeofftype", "writeoffrecordbill");
            BackWfParam commonParam = new BackWfParam();
            String wfRecordNum = wfType.getDynamicObject("writeoffrecordbill").getString("number");
            commonParam.setBillNumber(wfRecordNum);
            List<DynamicObject> recordList = entry.getValue();
            // This check runs after the type has been loaded, so an empty group still costs a
            // cache lookup and still needs a valid type id.
            if (CollectionUtils.isEmpty(recordList)) {
                continue;
            }
            List<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // The route comes from the first record's entity type, so all records in a group are
            // assumed to share one database route.
            String dbRouteKey = recordList.get(0).getDataEntityType().getDBRouteKey();
            commonParam.setTypeId(wfTypeId);
            commonParam.setRecordIds(ids);
            // Charge-off parameters are attached only when the service was built with isChargeOff.
            // Otherwise a paramMap given to kdtxCaWriteOffRecord is not sent.
            if (isChargeOff) {
                commonParam.setChargeOff(true);
                commonParam.setParamMap(paramMap);
            }
            try {
                ECServiceHelper.execute("msmod_backwriteoff",
                        "msmod_backwf_record_delete",
                        "mpscmm", "mscommon", dbRouteKey,
                        "WriteOffRecordDeleteService", businessInfos, commonParam, businessInfos.get(0), isAysn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }


}
