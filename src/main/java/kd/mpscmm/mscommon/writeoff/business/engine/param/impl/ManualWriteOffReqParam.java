/*
 * Manual request that carries, for each side in order, the selected entry keys and the number to
 * write off for each; the shared manual fields come from the base class and the mode is "2".
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销请求参数：按界面选中数据及其本次核销数核销
 */
public class ManualWriteOffReqParam extends AbstractManualReqParam {

    /** 按参与方顺序：核销主键（分录id）→ 本次核销数 **/
    private final List<Map<Object, BigDecimal>> curMainFieldValueMaps;

    public ManualWriteOffReqParam(Long writeOffTypeId, SchemeContextConfig schemeContextConfig,
            List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> extParams) {
        super(writeOffTypeId, schemeContextConfig, extParams);
        this.curMainFieldValueMaps = curMainFieldValueMaps;
    }

    /**
     * Returns the caller's list itself, so any change made to it shows here.
     */
    public List<Map<Object, BigDecimal>> getCurMainFieldValueMaps() {
        return curMainFieldValueMaps;
    }

    @Override
    public String getWfMode() {
        return "2";
    }
}
