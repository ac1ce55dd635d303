/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the operation the current thread is running (the form host
 * sets the client method, e.g. "entryRowClick", before it raises the plug-in events).
 */
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    /**
     * Never set in this stub, so getOpMethod() gives null; on the platform the form host sets it.
     */
    private String opMethod;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public String getOpMethod() {
        return opMethod;
    }
}
