/*
 * Base for filters that can carry a WriteOffMatchConditionInfo for match details; the info is only
 * stored and read back, and it stays null until setInfo is called.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * @description 外部过滤条件基类
 */
public abstract class AbstractWFFilter implements IWFFilter {

    private WriteOffMatchConditionInfo info;

    public WriteOffMatchConditionInfo getInfo() {
        return info;
    }

    /**
     * 设置匹配信息，主要用于匹配结果详情
     */
    public void setInfo(WriteOffMatchConditionInfo info) {
        this.info = info;
    }
}
