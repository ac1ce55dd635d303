/*
 * Carries the parameters of distributed-transaction branch services for write-off. It is a plain
 * bean of getters and setters on top of Param, with no logic. Every field starts as null except
 * logId, which starts at 0. The setters keep the given collections by reference, so the caller's
 * later changes show through.
 */
package kd.mpscmm.mscommon.writeoff.common.kdtxargs;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.common.Param;

/**
 * 核销分布式事务分支服务的参数
 */
public class WfParam extends Param {

    /**
     * A fixed serial version lets serialized instances be read back while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /** 单据标识 **/
    private String billNumber;

    /** 数据库路由 **/
    private String dbRout;

    /** 核销类型id **/
    private Long wfTypeId;

    /** 单据或核销记录id **/
    private List<Object> ids;

    /** 任务日志分录id **/
    private long logId;

    /** 核销模式：1 流程，2 手工，3 手工自动 **/
    private String isWfMode;

    /** 核销类型扩展参数 **/
    private Map<String, Object> wfExtParams;

    /** 反写sql及参数 **/
    private Map<String, List<Object[]>> param;

    /** 快照id **/
    private Set<Long> snapShootIds;

    /** 核销类型id#核销记录标识 -> 核销记录id **/
    private Map<String, List<Object>> recordMap;

    /** 插件类名 **/
    private String value;

    /** 插件事务参数 **/
    private Map<String, Object> kdtxWfPluginParam;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    public List<Object> getIds() {
        return ids;
    }

    public void setIds(List<Object> ids) {
        this.ids = ids;
    }

    /**
     * logId is a primitive, so an unset value reads as 0 rather than null.
     */
    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    public String getIsWfMode() {
        return isWfMode;
    }

    public void setIsWfMode(String isWfMode) {
        this.isWfMode = isWfMode;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }

    public Map<String, List<Object[]>> getParam() {
        return param;
    }

    public void setParam(Map<String, List<Object[]>> param) {
        this.param = param;
    }

    public Set<Long> getSnapShootIds() {
        return snapShootIds;
    }

    public void setSnapShootIds(Set<Long> snapShootIds) {
        this.snapShootIds = snapShootIds;
    }

    public Map<String, List<Object>> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, List<Object>> recordMap) {
        this.recordMap = recordMap;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, Object> getKdtxWfPluginParam() {
        return kdtxWfPluginParam;
    }

    public void setKdtxWfPluginParam(Map<String, Object> kdtxWfPluginParam) {
        this.kdtxWfPluginParam = kdtxWfPluginParam;
    }
}
