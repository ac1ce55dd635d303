/*
 * Entry points for flow write-off and manual write-off. startWriteOff hands the bills straight to
 * ReactWriteOffTask. The two manual methods each wrap their arguments in a request param and both
 * run the manual action chain through doManualWriteOff. SchemeContextManualConfig is built with
 * false for selected entries and true for the auto manual variant.
 */
package kd.mpscmm.mscommon.writeoff.mservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;

/**
 * 核销服务（mpscmm/mscommon/WriteOffService）：按单据与操作执行流程核销，供核销日志重试与异常日志巡检调用
 */
public class WriteOffServiceImpl {

    /**
     * 流程核销，与后台核销任务执行同一流程
     *
     * @param ids 单据id
     * @param entityTypeName 单据实体
     * @param operationKey 触发操作
     */
    public void startWriteOff(List<Object> ids, String entityTypeName, String operationKey) {
        new ReactWriteOffTask().startWriteOff(ids, entityTypeName, operationKey);
    }

    /**
     * 手工核销：按工作台各参与方选中的分录及本次核销数核销（单边核销时各方单独核销）
     *
     * @param wfTypeId 核销类别
     * @param schemaMap 方案及核销方式（sub_wf_scheme、sub_unilateral、sub_whole、sub_lastwhole、sub_onlyequals ...）
     * @param wfDate 核销日期
     * @param curMainFieldValueMaps 按参与方顺序：核销主键 → 本次核销数
     * @param params 工作台参数（entrybillmap、entrywfmainfieldmap、entry 及扩展插件参数）
     */
    public void startManualWriteOff(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
            List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) {
        // The false flag here is the only difference from the scheme config built in
        // startAutoManualWriteOff, which passes true.
        doManualWriteOff(new ManualWriteOffReqParam(wfTypeId, SchemeContextManualConfig.build(schemaMap, wfDate, false),
                curMainFieldValueMaps, params));
    }

    /**
     * 手工自动核销：按工作台各参与方的查询条件取数，按方案的匹配规则自动核销
     *
     * @param conditions 核销类别单据分录id → {pageFilter, wfTypeFilter, wfTypeCFilter}，按参与方顺序
     */
    public void startAutoManualWriteOff(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
            Map<String, Map<String, String>> conditions, Map<String, Object> extParam) {
        // Built with true, unlike startManualWriteOff; the conditions map keeps participant order.
        doManualWriteOff(new ManualAutoWfReqParam(wfTypeId, SchemeContextManualConfig.build(schemaMap, wfDate, true),
                conditions, extParam));
    }

    /**
     * Runs the whole manual action chain in a new transaction of its own. Any RuntimeException
     * marks it for rollback before the handle closes and is rethrown, so the chain's database
     * writes are committed together or not at all.
     */
    private void doManualWriteOff(AbstractManualReqParam reqParam) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                WriteOffActionProcessor.build(WriteOffActionFactory.getManualActions())
                        .doProcess(WriteOffExecuteContext.createManual(reqParam));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
