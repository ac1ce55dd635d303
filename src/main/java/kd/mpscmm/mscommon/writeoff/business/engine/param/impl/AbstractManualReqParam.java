/*
 * Base for the two manual request kinds. It holds the write-off type id, the chosen scheme config
 * and the extension parameters, all fixed at construction and read through getters; each subclass
 * supplies its own mode code.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销请求参数：核销类别、所选核销方案及核销方式、工作台扩展参数
 */
public abstract class AbstractManualReqParam implements IWriteOffReqParam {

    private final Long writeOffTypeId;

    private final SchemeContextConfig schemeContextConfig;

    /**
     * Stored as given, with no copy and no null check.
     */
    private final Map<String, Object> extParams;

    protected AbstractManualReqParam(Long writeOffTypeId, SchemeContextConfig schemeContextConfig,
            Map<String, Object> extParams) {
        this.writeOffTypeId = writeOffTypeId;
        this.schemeContextConfig = schemeContextConfig;
        this.extParams = extParams;
    }

    public Long getWriteOffTypeId() {
        return writeOffTypeId;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }
}
