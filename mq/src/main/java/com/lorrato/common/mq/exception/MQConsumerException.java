/*
 * Unchecked exception for consumer setup and start failures. It carries one of the three codes
 * declared here, so getCode lets a caller tell a missing annotation, a missing attribute value and
 * a failed start apart.
 */
package com.lorrato.common.mq.exception;

/**
 * 消费者配置、初始化异常
 */
public class MQConsumerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 消费者类上没有 @MQConsumerServiceAttr */
    public static final int NOT_FOUND_ANNOTATION_ERRORCODE = 1;
    /** @MQConsumerServiceAttr 缺少属性值 */
    public static final int NO_ANNOTATION_VALUE_ERRORCODE = 2;
    /** 消费者初始化失败 */
    public static final int INITIAL_ERRORCODE = 3;

    private final int code;

    public MQConsumerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public MQConsumerException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
