package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工自动核销请求参数：按界面查询条件自动匹配核销
 */
public class ManualAutoWfReqParam extends AbstractManualReqParam {

    public ManualAutoWfReqParam(SchemeContextConfig schemeContextConfig) {
        super(schemeContextConfig);
    }

    @Override
    public String getWfMode() {
        return "3";
    }
}
