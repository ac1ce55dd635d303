/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): tracing; a span here only logs how long it took.
 */
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Tracer {

    private static final Log log = LogFactory.getLog(Tracer.class);

    public static TraceSpan create(String type, String name) {
        long start = System.currentTimeMillis();
        return () -> log.debug("trace {} {}: {} ms", type, name, System.currentTimeMillis() - start);
    }
}
