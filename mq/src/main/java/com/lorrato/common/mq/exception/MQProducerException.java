/*
 * Unchecked exception for producer start and send failures. It takes a cause together with one of
 * two codes, start or send, which getCode exposes.
 */
package com.lorrato.common.mq.exception;

/**
 * 生产者初始化、发送异常
 */
public class MQProducerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 生产者初始化失败 */
    public static final int INITIAL_ERRORCODE = 1;
    /** 消息发送失败 */
    public static final int PRODUCE_ERRORCODE = 2;

    private final int code;

    public MQProducerException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
