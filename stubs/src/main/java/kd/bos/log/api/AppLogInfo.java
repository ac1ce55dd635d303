/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): one line of the business operation log.
 */
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private String accountId;

    private String bizAppID;

    private String bizObjID;

    private String clientIP;

    private String clientName;

    private String clientType;

    private String opName;

    private String opDescription;

    private Date opTime;

    private Long orgID;

    private Long userID;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    @Override
    public String toString() {
        return String.format("%tF %<tT [%s/%s] %s: %s (org %s, user %s, %s %s %s, account %s)", opTime, bizAppID, bizObjID,
                opName, opDescription, orgID, userID, clientType, clientName, clientIP, accountId);
    }
}
