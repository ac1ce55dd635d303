/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the current thread's KDTX state: the xid of the open global
 * transaction (ECGlobalSession.begin opens one; it closes when the database transaction it joined ends).
 */
package kd.bos.context;

public class KdtxRequestContext {

    private static final ThreadLocal<KdtxRequestContext> CURRENT = ThreadLocal.withInitial(KdtxRequestContext::new);

    private String xid;

    public static KdtxRequestContext get() {
        return CURRENT.get();
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    /** 当前线程没有未结束的全局事务 */
    public boolean isCommitted() {
        return xid == null;
    }
}
