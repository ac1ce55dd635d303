/*
 * Reads, per org, the purchase parameter for blue-document automatic write-off and returns whether
 * the caller should go on. Loaded values are cached per org id for the life of the instance.
 */
package kd.mpscmm.mscommon.writeoff.business.config.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 采购参数-蓝单自动核销
 */
public class AutoVerifyParamService {
    private static final Log logger = LogFactory.getLog(AutoVerifyParamService.class);
    /**
     * Keyed by org id; a null loaded value is not cached, so that org is reloaded on each call.
     */
    private Map<Object, Object> apAutoVerifyParameterCache = new HashMap<>(8);

    public boolean getAutoVerifyOrRedBill(DynamicObject dynamicObject){
        boolean isOpenAutoVerify=true;
        Long orgid = dynamicObject.getLong("org");
        String billNo = dynamicObject.getString("billno");
        AppParam appParam = new AppParam();
        appParam.setAppId("=9Q86DR2P+Q");
        appParam.setOrgId(java.lang.Long.valueOf(orgid.toString()));
        Object writeOff = apAutoVerifyParameterCache.get(orgid);
        if (writeOff==null){
            // Read only on a cache miss for this org.
            writeOff = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "puriniswithbluedocauto");
            apAutoVerifyParameterCache.put(orgid,writeOff);
        }
        // Only the value "1" gives false and is logged with the bill number; any other value,
        // including null, keeps true.
        if("1".equals(writeOff)){
            isOpenAutoVerify=false;
            logger.info("采购入库单审核操作:【】组织未开启和蓝单自动核销，"+billNo+"不调用反核销接口");
        }
        return isOpenAutoVerify;
    }
}
