/*
 * Unchecked business exception, with or without a cause, so callers need not declare it.
 */
package com.evnorex.common.biz;

/**
 * 业务异常
 */
public class BizCoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BizCoreException(String message) {
        super(message);
    }

    public BizCoreException(String message, Throwable cause) {
        super(message, cause);
    }

}
