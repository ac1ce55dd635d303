/*
 * Reads one costing application parameter for an org through the platform's cached lookup, scoped
 * by the costing app id constant.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 存货核算应用参数
 */
public class ParamsHelper {

    private ParamsHelper() {
    }

    /**
     * 取核算组织的存货核算应用参数
     *
     * @param orgId 核算组织
     * @param key   参数标识
     */
    public static Object getAppParam(Long orgId, String key) {
        // The AppParam carries only the app and the org; the key then picks the parameter.
        AppParam appParam = new AppParam();
        appParam.setAppId(CommonConstant.APP_CAL_ID);
        appParam.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
