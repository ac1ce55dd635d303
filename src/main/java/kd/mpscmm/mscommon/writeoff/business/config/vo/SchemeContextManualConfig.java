package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销时方案的执行参数，由手工核销界面所选方案与核销方式设置
 */
public class SchemeContextManualConfig extends SchemeContextConfig {

    /** 核销模式：手工核销 **/
    private static final String WF_MODE_MANUAL = "2";

    public SchemeContextManualConfig() {
        setWfMode(WF_MODE_MANUAL);
    }
}
