/*
 * Module business exception that keeps a cause; the one-argument form reuses the cause's message,
 * or passes a null message when the cause is null.
 */
package kd.imsc.imic.common;

import kd.bos.exception.KDBizException;

/**
 * 初始化模块业务异常
 */
public class ImicBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public ImicBizException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }

    public ImicBizException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
