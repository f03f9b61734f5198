/*
 * Builds an Aliyun ONS ordered consumer from the configured credentials, group and env, subscribes
 * it to each topic and tag pair derived from consumerList, then starts it. Every delivered message
 * has its env suffix cut from the topic and is routed by topic and tag to an MQConsumerService.
 * The outcome decides whether the broker treats it as done or suspends it. init() reads all
 * fields, so they must be set before it runs.
 */
package com.lorrato.common.mq.ons;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.order.ConsumeOrderContext;
import com.aliyun.openservices.ons.api.order.MessageOrderListener;
import com.aliyun.openservices.ons.api.order.OrderAction;
import com.aliyun.openservices.ons.api.order.OrderConsumer;
import com.lorrato.common.mq.AbstractMQConsumerListener;
import com.lorrato.common.mq.MQConsumerService;
import com.lorrato.common.mq.model.ConsumerSubscriber;
import com.lorrato.common.mq.utils.MQConsumserServiceSelectUtils;
import com.lorrato.core.utils.StringUtils;

import java.util.List;
import java.util.Properties;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于阿里RocketMQ的有序消息的消息消费者监听器。
 */
@Data
public class OnsOrderlyMQConsumerListener extends AbstractMQConsumerListener {
	
	private static final Logger log = LoggerFactory.getLogger(OnsOrderlyMQConsumerListener.class);
    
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
     * 阿里RocketMQ消费者组名。
     */
    private String groupId;
    /**
     * 阿里RocketMQ的消费者。
     */
	private OrderConsumer consumer;
	
	/**
     * 阿里RocketMQ环境，作为组名和topic的后缀。
     */
    private String env = "";
    
    /**
     * 阿里RocketMQ消息消费者线程数。
     */
    private Integer consumeThreadNums = 10;
    /**
     * 集群模式：CLUSTERING，广播模式：BROADCASTING
     */
    private String messageModel = "CLUSTERING";
	
	@Override
	public void init() {
	    Properties properties = new Properties();
		// The group name is built as "GID_" + groupId + "_" + env, the same scheme the ordered
		// producer uses. For example, groupId "order" with env "dev" gives "GID_order_dev", and an
		// empty env gives "GID_order_".
		properties.put(PropertyKeyConst.GROUP_ID, "GID_" + groupId + "_" + env);
	    properties.put(PropertyKeyConst.AccessKey, accessKey);
	    properties.put(PropertyKeyConst.SecretKey, secretKey);
	    //服务器地址
	    properties.put(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
	    //消息消费模式，阿里RocketMQ主要支持以下两种消息消费模式：
	 	// 1. 集群模式，这种模式下，每一条消息只会被同一个消费组中的一个消费者消费。
	 	// 2. 广播模式，这种模式下，每条消息会发送到消费组中每台机器的消费者上。
	 	properties.put(PropertyKeyConst.MessageModel, this.messageModel);
	 	//消息消费失败后的最大重试次数。
	 	properties.put(PropertyKeyConst.MaxReconsumeTimes, "60");
	    //设置消息消费线程数。
	    properties.put(PropertyKeyConst.ConsumeThreadNums, this.consumeThreadNums);
	    // The consumer is only created here; it receives nothing until start() is called after
	    // every subscription is registered.
	    this.consumer = ONSFactory.createOrderedConsumer(properties);

	    List<ConsumerSubscriber> subscribers = MQConsumserServiceSelectUtils.generateSubscribers(consumerList);
	    for (ConsumerSubscriber subscriber : subscribers) {
	    	// The subscribed topic is the configured topic plus "_" + env, which matches how the
	    	// producer names topics, so both sides must use the same env.
	    	consumer.subscribe(subscriber.getTopic() + "_" + env, 
	    						subscriber.getTags(), new MessageOrderListener() {
                public OrderAction consume(Message message, ConsumeOrderContext context) {
                	String msgId = message.getMsgID(); // 获取消息的msgID
                	String topic = message.getTopic();
                	String keys = message.getKey(); // 获取消息的keys
                	String tag = message.getTag(); // 获取消息的Tags
                    byte[] msg = message.getBody();
                    // 获取真正的topic
                    int lastIndex = topic.lastIndexOf("_" + OnsOrderlyMQConsumerListener.this.env);
                    // This strips the env suffix so routing uses the bare topic. For example,
                    // "orders_dev" with env "dev" has "_dev" at index 6, giving "orders". With an
                    // empty env, the trailing "_" is removed instead.
                    topic = topic.substring(0, lastIndex);
                    
                    // The handler is looked up by both topic and tag through the inherited lookup,
                    // so the tag on the message takes part in choosing the service.
                    MQConsumerService consumerService = getMQConsumerByTopic(topic, tag);
                    if (log.isDebugEnabled()) {
                    	String msgString = new String(msg);
                    	// Only the debug log is shortened: bodies longer than 1024 characters are
                    	// cut to 1024 and followed by "...". The full bytes still go to the
                    	// service.
                    	if (StringUtils.isNotBlank(msgString) && msgString.length() > 1024) {
                    		msgString = msgString.substring(0, 1024) + "...";
                    	}
                    	log.debug("consume mq, topic="+ topic + ",tag=" + tag + ",msgId=" + msgId + ",message=" + msgString);
                    }
                    if (consumerService != null) {
                    	try {
                    		consumerService.consume(msgId, keys, msg);
                    		// A normal return from consume marks the message as processed so the
                    		// next one in order can be delivered.
                    		return OrderAction.Success;
                    	} catch (Throwable ex) {
                    		if (log.isErrorEnabled()) log.error(ex.getMessage(), ex);
                    		// Any Throwable from the service returns Suspend, so ONS holds this
                    		// message and redelivers it later. This keeps messages after it
                    		// waiting behind it, within the retry limit set above.
                    		return OrderAction.Suspend;
                    	}
                    } else {
                    	if (log.isErrorEnabled()) {
                    		log.error("no consumerService found, drop message, topic name = " + topic + ", message = " + new String(msg));
                    	}
                    	// With no matching service, the message is logged and still acknowledged,
                    	// so it is dropped rather than retried.
                    	return OrderAction.Success;
                    }
                }
            });
	    	
	    	log.info("mq consumer subscribe [topic={}], [tags={}]", subscriber.getTopic() + "_" + env, subscriber.getTags());
	    }
	    
		this.consumer.start();
		
		log.info("RocketMQ initial consumer:{}", namesrvAddr);
	}
	
}
