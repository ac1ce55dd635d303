package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 核销记录生成策略
 */
public interface IWriteOffRecordStrategy {

    /**
     * 由一组核销队列生成一张核销记录
     *
     * @param typeConfig 核销类别配置
     * @param writeOffQueues 本次核销的队列
     * @param writeDetail 核销记录头的回写明细（自动生成单据信息），可为空
     * @return 核销记录及其与核销对象的映射
     */
    WriteOffRecordMapper generate(WriteOffTypeConfig typeConfig, List<IWriteOffQueue> writeOffQueues, String writeDetail);
}
