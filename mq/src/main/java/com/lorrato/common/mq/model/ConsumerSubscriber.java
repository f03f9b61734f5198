package com.lorrato.common.mq.model;

import lombok.Data;

/**
 * 一个 topic 的订阅，tags 为 "A || B" 形式的表达式
 */
@Data
public class ConsumerSubscriber {

    private String topic;

    private String tags;
}
