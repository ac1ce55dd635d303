package kd.mpscmm.mscommon.writeoff.business.engine.param;

/**
 * 核销请求参数
 */
public interface IWriteOffReqParam {

    /**
     * 核销模式：1 流程核销，2 手工核销，3 手工自动核销
     */
    String getWfMode();
}
