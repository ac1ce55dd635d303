/*
 * Hooks for the stages of one write-off run, selected by write-off type through
 * IWriteOffBasePlugin. They cover the start and end of the run, the candidate queues before the
 * strategy, push parameters and data for generated bills, record creation, extra write-back SQL
 * and log viewing. Each hook defaults to doing nothing or to an empty or null result, so an
 * implementation overrides only what it needs.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 核销通用插件（SCMC_WRITEOFF_COMMON_PLUGIN），各阶段事件
 */
public interface IWriteOffPlugin extends IWriteOffBasePlugin {

    /**
     * 核销开始
     */
    default void start(DynamicObject[] dataEntities) {
    }

    /**
     * 执行核销策略前
     */
    default void beforeWfStrategy(DynamicObject schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
    }

    /**
     * 自动生成单据的下推参数
     */
    default Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
        // An empty map means there are no extra push parameters. A new map is returned each time,
        // so a caller may add to it.
        return new HashMap<>(16);
    }

    /**
     * 自动生成单据前处理待生成数据
     */
    default void generateBillDeal(List<IWriteOffQueue> writeOffQueueList, List<GeneratorBillWf> generateBills) {
    }

    /**
     * 自动生成单据后
     */
    default void afterWfAutoGenerate(List<DynamicObject> generateBills) {
    }

    /**
     * 生成核销记录前
     */
    default void beforeWfRecordGenerate(DynamicObject recordBill) {
    }

    /**
     * 核销记录策略执行后
     */
    default void afterWfRecordStrategy(List<DynamicObject> records) {
    }

    /**
     * 构建补充反写sql：路由 -> sql -> 参数，null表示无
     */
    default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // Each Object[] in the innermost list is one set of parameters for the SQL text it is
        // filed under.
        return null;
    }

    /**
     * 核销结束
     */
    default void destory(DynamicObject[] dataEntities) {
    }

    /**
     * 查看核销日志
     */
    default void viewWfLog(List<DynamicObject> logs) {
    }
}
