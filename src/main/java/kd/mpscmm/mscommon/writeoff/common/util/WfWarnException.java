/*
 * Signals a write-off warning as a KDBizException that carries only a message, for setups the user
 * can change and then retry.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.exception.KDBizException;

/**
 * 核销警告异常：配置类问题（如入口参数失效），提示用户调整后重试
 */
public class WfWarnException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public WfWarnException(String message) {
        super(message);
    }
}
