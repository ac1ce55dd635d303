/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a span of the call trace.
 */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
