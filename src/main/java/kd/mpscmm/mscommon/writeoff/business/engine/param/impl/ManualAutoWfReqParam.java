/*
 * Manual-auto request that adds per-entry query conditions to the shared manual fields and reports
 * mode "3"; the conditions map is stored without copying.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.Map;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工自动核销请求参数：按界面查询条件自动匹配核销
 */
public class ManualAutoWfReqParam extends AbstractManualReqParam {

    /** 核销类别单据分录id → {pageFilter（QFilter序列化串）, wfTypeFilter, wfTypeCFilter（条件json）} **/
    private final Map<String, Map<String, String>> conditions;

    public ManualAutoWfReqParam(Long writeOffTypeId, SchemeContextConfig schemeContextConfig,
            Map<String, Map<String, String>> conditions, Map<String, Object> extParams) {
        super(writeOffTypeId, schemeContextConfig, extParams);
        this.conditions = conditions;
    }

    public Map<String, Map<String, String>> getConditions() {
        return conditions;
    }

    /**
     * Fixed code that tells this request apart from plain manual ("2") and flow ("1") requests.
     */
    @Override
    public String getWfMode() {
        return "3";
    }
}
