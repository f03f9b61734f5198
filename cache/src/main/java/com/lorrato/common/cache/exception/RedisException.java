/*
 * Unchecked error for a failed Redis operation, carrying an integer code such as EXECUTE_ERRORCOE
 * along with the message and the underlying cause.
 */
package com.lorrato.common.cache.exception;

/**
 * Redis 操作失败，原因见 cause
 */
public class RedisException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 执行 Redis 命令出错 */
    public static final int EXECUTE_ERRORCOE = 1;

    private final int code;

    public RedisException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
