/*
 * Unchecked exception with an optional detail message, so callers need not declare it.
 */
package com.sydanix.mobilehealth.ui.base;

/**
 * 用户未认证的异常
 */
public class UnAuthedException extends RuntimeException {

    public UnAuthedException() {
        super();
    }

    public UnAuthedException(String detailMessage) {
        super(detailMessage);
    }
}
