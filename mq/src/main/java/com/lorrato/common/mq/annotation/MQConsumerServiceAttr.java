/*
 * Runtime-visible class annotation naming the topic a consumer service handles. The tags default,
 * "default", equals the tag the producer uses when no tag is given.
 */
package com.lorrato.common.mq.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 消费者配置
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MQConsumerServiceAttr {

    public String topicName();

    public String tags() default "default";

    public String consumerListenerBeanName() default "mqConsumserListener";

}
