/*
 * Fixed pairs of a numeric error code and a user-facing message, read by BaseServiceException to
 * build its code and text.
 */
package com.lorrato.core.message;

/**
 * 错误码与错误信息
 */
public enum ErrorMessage {

    E10(10, "客户端类型不能为空"),
    E513(513, "文件上传失败");

    private final int code;
    private final String message;

    ErrorMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
