/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): one line of a KDTX transaction's log.
 */
package kd.bos.kdtx.common.entity;

import java.util.Date;

public class TxLogInfo {

    private final String txDesc;

    private final String actionType;

    private final String branchDesc;

    private final String triggerType;

    private String result;

    private final Date createTime = new Date();

    private Date updatedTime = createTime;

    public TxLogInfo(String txDesc, String actionType, String branchDesc, int triggerType, String result) {
        this.txDesc = txDesc;
        this.actionType = actionType;
        this.branchDesc = branchDesc;
        this.triggerType = String.valueOf(triggerType);
        this.result = result;
    }

    public void finish(String result) {
        this.result = result;
        this.updatedTime = new Date();
    }

    public String getTxDesc() {
        return txDesc;
    }

    public String getActionType() {
        return actionType;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public String getResult() {
        return result;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }
}
