/*
 * Builds manual-mode execution parameters from the scheme values of the manual write-off page. The
 * default constructor sets mode "2", and build() copies the scheme id, date and flags. When isAuto
 * is true, build() switches the mode to "3" and stores the page's whole flag as the scheme's whole
 * setting; otherwise it stores that flag as the manual whole setting.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Date;
import java.util.Map;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销时方案的执行参数，由手工核销界面所选方案与核销方式设置
 */
public class SchemeContextManualConfig extends SchemeContextConfig {

    /** 核销模式：手工核销 **/
    private static final String WF_MODE_MANUAL = "2";

    /** 核销模式：手工自动核销 **/
    private static final String WF_MODE_MANUAL_AUTO = "3";

    public SchemeContextManualConfig() {
        setWfMode(WF_MODE_MANUAL);
    }

    /**
     * 手工核销界面的方案参数：sub_wf_scheme、sub_unilateral、sub_whole、sub_lastwhole、sub_onlyequals
     *
     * @param schemaMap 界面方案参数
     * @param writeOffDate 核销日期
     * @param isAuto 手工自动核销（整单核销按方案执行），否则为手工选中数据整单核销
     */
    public static SchemeContextManualConfig build(Map<String, Object> schemaMap, Date writeOffDate, boolean isAuto) {
        SchemeContextManualConfig config = new SchemeContextManualConfig();
        // Going through String.valueOf then Long.valueOf accepts the id as either a number or a
        // string. A missing key becomes the text "null", and Long.valueOf throws
        // NumberFormatException on it.
        config.setSchemeId(Long.valueOf(String.valueOf(schemaMap.get("sub_wf_scheme"))));
        config.setWriteOffDate(writeOffDate);
        config.setSingle(isTrue(schemaMap.get("sub_unilateral")));
        config.setLastWhole(isTrue(schemaMap.get("sub_lastwhole")));
        config.setOnlyEquals(isTrue(schemaMap.get("sub_onlyequals")));
        // The same "sub_whole" value lands in a different setting depending on isAuto, so exactly
        // one of whole and manual whole is set from it here.
        if (isAuto) {
            config.setWfMode(WF_MODE_MANUAL_AUTO);
            config.setWhole(isTrue(schemaMap.get("sub_whole")));
        } else {
            config.setManualWhole(isTrue(schemaMap.get("sub_whole")));
        }
        return config;
    }

    /**
     * Only Boolean.TRUE or a value whose string form is exactly "true" counts; "TRUE", "1" and
     * null all give false.
     */
    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }
}
