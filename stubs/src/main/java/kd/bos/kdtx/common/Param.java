/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): base of the parameter handed to a KDTX branch service.
 */
package kd.bos.kdtx.common;

import java.io.Serializable;

public class Param implements Serializable {

    private static final long serialVersionUID = 1L;
}
