package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销请求参数：所选核销方案
 */
public abstract class AbstractManualReqParam implements IWriteOffReqParam {

    private final SchemeContextConfig schemeContextConfig;

    protected AbstractManualReqParam(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }
}
