package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销请求参数：按界面选中数据及其本次核销数核销
 */
public class ManualWriteOffReqParam extends AbstractManualReqParam {

    public ManualWriteOffReqParam(SchemeContextConfig schemeContextConfig) {
        super(schemeContextConfig);
    }

    @Override
    public String getWfMode() {
        return "2";
    }
}
