package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反核销策略：按核销记录冲回单据反写
 */
public interface IBackWfStrategy {

    /**
     * 整张核销记录反核销
     */
    void backWriteOff(DynamicObject record);

    /**
     * 核销记录分录反核销
     *
     * @param record 核销记录（只含反核销的分录）
     * @param billBackMap 单据实体 → 本次冲回的核销记录分录
     */
    void entryBackWriteOff(DynamicObject record, Map<String, List<DynamicObject>> billBackMap);
}
