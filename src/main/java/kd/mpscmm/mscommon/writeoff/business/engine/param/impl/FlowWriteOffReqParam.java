/*
 * Request for a flow-triggered write-off: it names the bill entity, the ids of the triggering
 * bills and the operation key, all fixed at construction, and its mode is always "1".
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;

/**
 * 流程核销请求参数：触发核销的单据与操作
 */
public class FlowWriteOffReqParam implements IWriteOffReqParam {

    private final String reqbillEntity;

    /**
     * Kept as the caller's list, not copied.
     */
    private final List<Object> reqbillIds;

    private final String operationKey;

    public FlowWriteOffReqParam(String reqbillEntity, List<Object> reqbillIds, String operationKey) {
        this.reqbillEntity = reqbillEntity;
        this.reqbillIds = reqbillIds;
        this.operationKey = operationKey;
    }

    @Override
    public String getWfMode() {
        return "1";
    }

    public String getReqbillEntity() {
        return reqbillEntity;
    }

    public List<Object> getReqbillIds() {
        return reqbillIds;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
