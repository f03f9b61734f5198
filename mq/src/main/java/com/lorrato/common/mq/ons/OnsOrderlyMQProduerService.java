/*
 * Sends messages through an Aliyun ONS ordered producer, encoding each payload as JSON in UTF-8.
 * It appends "_" + env to the topic so consumers configured with the same env receive it. init()
 * builds and starts the producer and must run before any produce call, since the send methods use
 * the producer field directly. The Spring container calls destroy() on shutdown, and finalize also
 * calls it. Every send method uses the same fixed sharding key, and the delayed variants set an
 * absolute delivery time.
 */
package com.lorrato.common.mq.ons;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.order.OrderProducer;
import com.lorrato.common.mq.MQProducerService;
import com.lorrato.common.mq.model.RocketMQConstants;
import com.lorrato.core.utils.Assert;
import com.lorrato.core.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Data
public class OnsOrderlyMQProduerService implements MQProducerService, DisposableBean {
	
	private static final Logger log = LoggerFactory.getLogger(OnsOrderlyMQProduerService.class);

	/**
     * 阿里RocketMQ的AccessKey。
     */
    private String accessKey;
    /**
     * 阿里RocketMQ的SecretKey。
     */
    private String secretKey;
    /**
     * 阿里RocketMQ服务器地址。
     */
    private String namesrvAddr;
    /**
     * 阿里RocketMQ生产者组名。
     */
    private String groupId;
    /**
     * 阿里RocketMQ环境，作为组名和topic的后缀。
     */
    private String env = "";
    /**
     * 阿里RocketMQ生产者。
     */
	private OrderProducer producer;
	
	public void init() {
		Properties properties = new Properties();
		// The group id follows the consumer's scheme, for example "GID_order_dev" for groupId
		// "order" and env "dev".
		properties.put(PropertyKeyConst.GROUP_ID, "GID_" + groupId + "_" + env);
	    properties.put(PropertyKeyConst.AccessKey, accessKey);
	    properties.put(PropertyKeyConst.SecretKey, secretKey);
	    //服务器地址
	    properties.put(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
		this.producer = ONSFactory.createOrderProducer(properties);
		
		// The producer must be started before send is used; produce methods called before init()
		// would hit a null producer.
		this.producer.start();
		log.info("Ons producer initial success, producer:{}", namesrvAddr);
	}

	/**
	 * 容器关闭时停止生产者
	 */
	@Override
	public void destroy() {
		// The null check lets destroy() run when init() never ran.
		if (this.producer != null) {
			this.producer.shutdown();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// This runs destroy() when the object is garbage collected, so a producer the container
		// did not close still gets a shutdown call.
		destroy();
		super.finalize();
	}

	@Override
	public String produce(String topic, String keys, Object message) {
		Assert.notNull(topic, "topic is null, please check.");
		Assert.notNull(message, "message is null, please check.");
		// The tag is fixed to "default", so a consumer must subscribe to that tag (or all tags) to
		// get these messages. The body is JSON encoded as UTF-8.
		Message msg = new Message(topic + "_" + env, RocketMQConstants.DefaultTags, keys, JsonUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8));
        // Every message is sent with sharding key "0". That places all sends from this producer
        // under one key, which is what keeps them in a single order.
        SendResult sendResult = producer.send(msg, "0");
        if (log.isDebugEnabled()) log.debug("send message:{}", sendResult.toString());
        // The broker-assigned message id from the send result is returned to the caller.
        return sendResult.getMessageId();
    }

    @Override
	public String produce(String topic, String keys, String tags, Object message) {
    	Assert.notNull(topic, "topic is null, please check.");
		Assert.notNull(message, "message is null, please check.");
		Message msg = new Message(topic + "_" + env, tags, keys, JsonUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8));

        SendResult sendResult = producer.send(msg, "0");
        if (log.isDebugEnabled()) log.debug("send message:{}", sendResult.toString());
        return sendResult.getMessageId();
    }
    
    @Override
    public String produceDelay(String topic, String keys, Object message, int delayLevel) {
    	Assert.notNull(topic, "topic is null, please check.");
		Assert.notNull(message, "message is null, please check.");
		Message msg = new Message(topic + "_" + env, RocketMQConstants.DefaultTags, keys, JsonUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8));
    	// delayLevel为延迟秒数
    	long delayTime = System.currentTimeMillis() + delayLevel * 1000L;
    	// The start time is absolute milliseconds. For example, delayLevel 30 gives the current
    	// time plus 30000. The 1000L factor makes the multiplication long, so large delays do not
    	// overflow int.
    	msg.setStartDeliverTime(delayTime);
        SendResult sendResult = producer.send(msg, "0");
        if (log.isDebugEnabled()) log.debug("send delay message:{}", sendResult.toString());
        return sendResult.getMessageId();
    }
    
    @Override
    public String produceDelay(String topic, String keys, String tags, Object message, int delayLevel) {
    	Assert.notNull(topic, "topic is null, please check.");
		Assert.notNull(message, "message is null, please check.");
		Message msg = new Message(topic + "_" + env, tags, keys, JsonUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8));
    	// delayLevel为延迟秒数
    	long delayTime = System.currentTimeMillis() + delayLevel * 1000L;
    	// This computes the same absolute delivery time as the default-tag delay variant, but the
    	// message carries the caller's tags.
    	msg.setStartDeliverTime(delayTime);
        SendResult sendResult = producer.send(msg, "0");
        if (log.isDebugEnabled()) log.debug("send delay message:{}", sendResult.toString());
        return sendResult.getMessageId();
    }
}
