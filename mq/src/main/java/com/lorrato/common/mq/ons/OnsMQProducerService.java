/*
 * Sends JSON-serialized objects through an ONS producer, either at once or with a delivery time
 * some seconds ahead. Each send goes to the given topic with "_" + env appended, matching the
 * suffixed topics the consumer listener subscribes to. Settings are filled through the Lombok
 * setters, and then init creates and starts the client, which every produce method needs. destroy,
 * called by the container or from finalize, shuts the client down.
 */
package com.lorrato.common.mq.ons;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.SendResult;
import com.lorrato.common.mq.MQProducerService;
import com.lorrato.common.mq.model.RocketMQConstants;
import com.lorrato.core.utils.Assert;
import com.lorrato.core.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;

@Data
@ToString
@EqualsAndHashCode
@Slf4j
public class OnsMQProducerService implements MQProducerService, DisposableBean{

    private String accessKey;
    private String secretKey;
    private String namesrvAddr;
    private String groupId;
    private Producer producer;
    /** 环境信息，区分测试环境，预发环境和线上环境 */
    private String env = "";


    public void init() {
        Properties properties = new Properties();
        // The whole env string forms the group id: groupId "order" and env "test" give
        // GID_order_test.
        properties.put(PropertyKeyConst.GROUP_ID, "GID_" + groupId + "_" + env);
        properties.put(PropertyKeyConst.AccessKey, accessKey);
        properties.put(PropertyKeyConst.SecretKey, secretKey);
        properties.put(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
        producer = ONSFactory.createProducer(properties);
        producer.start();

        log.info("Ons producer initial success, producer:"+namesrvAddr);
    }
    
    /**
     * 容器关闭时停止生产者
     */
    @Override
    public void destroy() {
        // The null check lets destroy run even when init was never called.
        if (producer != null) {
            producer.shutdown();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    @Override
    public String produce(String topic, String keys, Object message) {
        Assert.notNull(topic, "topic is null, please check.");
        Assert.notNull(message, "message is null, please check.");
        // The body is this JSON text encoded as UTF-8, and the consumer receives those bytes
        // unchanged.
        String msgStr = JsonUtils.toJsonString(message);

        // Untagged sends use the "default" tag, which matches the annotation's default tags on the
        // consumer side. For env "test" the topic becomes "order_test", so env must be a single
        // entry to match one of the consumer's per-env subscriptions.
        Message msg = new Message(topic + "_" + env, RocketMQConstants.DefaultTags, keys, msgStr.getBytes(StandardCharsets.UTF_8));
        SendResult sendResult = producer.send(msg);
        if(log.isDebugEnabled()) {
        	log.debug("send message {}: {}", sendResult.toString(), msgStr);
        }

        return sendResult.getMessageId();
    }

    @Override
    public String produce(String topic, String keys, String tag, Object message) {
        Assert.notNull(topic, "topic is null, please check.");
        Assert.notNull(message, "message is null, please check.");
        String msgStr = JsonUtils.toJsonString(message);

        // Works like the untagged send, except the caller's tag is used as is. That tag must equal
        // a consumer model's tags for the message to reach a service rather than be dropped.
        Message msg = new Message(topic + "_" + env, tag, keys, msgStr.getBytes(StandardCharsets.UTF_8));
        SendResult sendResult = producer.send(msg);
        if(log.isDebugEnabled()) {
        	log.debug("send message {}: {}", sendResult.toString(), msgStr);
        }

        return sendResult.getMessageId();
    }
    
    @Override
    public String produceDelay(String topic, String keys, Object message, int delayLevel) {
        Assert.notNull(topic, "topic is null, please check.");
        Assert.notNull(message, "message is null, please check.");
        String msgStr = JsonUtils.toJsonString(message);

        Message msg = new Message(topic + "_" + env, RocketMQConstants.DefaultTags, keys, msgStr.getBytes(StandardCharsets.UTF_8));
        // delayLevel is taken as seconds: 30 yields a delivery time 30,000 ms after now, and the
        // 1000L factor keeps the product in long arithmetic.
        long delayTime = System.currentTimeMillis() + delayLevel*1000L;
        // setStartDeliverTime takes an absolute epoch-millisecond time, which is why the current
        // time is added.
        msg.setStartDeliverTime(delayTime);
        SendResult sendResult = producer.send(msg);
        if(log.isDebugEnabled()) {
        	log.debug("send delay message {}: {}", sendResult.toString(), msgStr);
        }

        return sendResult.getMessageId();
    }
    
    @Override
    public String produceDelay(String topic, String keys, String tag, Object message, int delayLevel) {
    	Assert.notNull(topic, "topic is null, please check.");
        Assert.notNull(message, "message is null, please check.");
        String msgStr = JsonUtils.toJsonString(message);

        Message msg = new Message(topic + "_" + env, tag, keys, msgStr.getBytes(StandardCharsets.UTF_8));
        // Uses the same seconds-to-absolute-time conversion as the untagged delayed send.
        long delayTime = System.currentTimeMillis() + delayLevel*1000L;
        msg.setStartDeliverTime(delayTime);
        SendResult sendResult = producer.send(msg);
        if(log.isDebugEnabled()) {
            log.debug("send delay message {}: {}", sendResult.toString(), msgStr);
        }

        return sendResult.getMessageId();
    }

}
