package com.lorrato.common.mq.model;

/**
 * RocketMQ常量
 */
public class RocketMQConstants {

    /** 默认tags值 */
    public static final String DefaultTags = "default";
}
