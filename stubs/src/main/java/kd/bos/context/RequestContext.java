/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the context of the current request: account, user,
 * organisation, client and trace id, one per thread.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * Fixed values in this stub; the platform takes them from the signed-in request.
     */
    private String accountId = "0";

    private String userId = "1";

    private long orgId = 100000L;

    private String client = "web";

    private String loginIP = "127.0.0.1";

    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getTraceId() {
        return traceId;
    }
}
