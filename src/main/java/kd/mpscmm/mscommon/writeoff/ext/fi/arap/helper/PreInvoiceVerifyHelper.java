/*
 * Reads receivable or payable application parameters per organization, and reads a boolean switch
 * from startup configuration. batchGetAppParameter resolves the app id once, then loads one cached
 * parameter for each distinct non-null org id. enablePreOriginalWfConfig reads its switch through
 * StdConfig and falls back to the caller's default.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 应收/应付开票核销的参数helper：按组织批量取应收（应付）应用参数，读取应收-物流出库（开票原始单）核销配置开关
 */
public class PreInvoiceVerifyHelper {

    /** 应收-物流出库核销配置开关的配置项 **/
    private static final String PRE_ORIGINAL_WF_CONFIG = "ar.enablePreOriginalWfConfig";

    /**
     * 按组织批量取应用参数
     *
     * @param isAr 是否应收（否则应付）
     * @param orgIds 组织id
     * @param key 参数标识
     * @return map(组织id:参数值)
     */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String key) {
        Map<Long, Object> result = new HashMap<>(16);
        // Null or empty input returns an empty map without resolving the app id.
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // A null isAr is treated as false, so the payable app is used.
        String appId = AppMetadataCache.getAppInfo(Boolean.TRUE.equals(isAr) ? "ar" : "ap").getId();
        for (Long orgId : orgIds) {
            // Skipping null ids and ids already in the map means a duplicated org id triggers only
            // one parameter load.
            if (orgId == null || result.containsKey(orgId)) {
                continue;
            }
            AppParam appParam = new AppParam();
            appParam.setAppId(appId);
            appParam.setOrgId(orgId);
            result.put(orgId, SystemParamServiceHelper.loadAppParameterFromCache(appParam, key));
        }
        return result;
    }

    /**
     * 应收-物流出库核销配置是否启用
     *
     * @param defaultValue 未配置时的取值
     */
    public static boolean enablePreOriginalWfConfig(boolean defaultValue) {
        String value = StdConfig.get(PRE_ORIGINAL_WF_CONFIG);
        // Any non-blank value other than a case-insensitive "true" gives false. For example, " yes
        // " gives false, while " TRUE " gives true after trimming.
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
