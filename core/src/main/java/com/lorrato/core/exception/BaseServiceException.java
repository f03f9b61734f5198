/*
 * Unchecked business error with an integer code; the ErrorMessage constructor copies that enum's
 * code and text, so throwing with a constant keeps the two in step.
 */
package com.lorrato.core.exception;

import com.lorrato.core.message.ErrorMessage;

/**
 * 业务异常，带错误码
 */
public class BaseServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public BaseServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BaseServiceException(ErrorMessage errorMessage) {
        this(errorMessage.getCode(), errorMessage.getMessage());
    }

    public int getCode() {
        return code;
    }
}
