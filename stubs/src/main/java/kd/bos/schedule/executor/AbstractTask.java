/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a scheduled task; the host (here the example or a test) calls
 * execute with the request context and the schedule's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
