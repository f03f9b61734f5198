/*
 * Builds one ONS push consumer from its settings and subscribes it to each topic from the
 * registered consumer list, once per comma-separated env entry. Each received message is
 * dispatched to the matching MQConsumerService. Env suffixes are appended to topics on subscribe
 * and stripped again on receipt, so lookups use the bare topic names stored in consumerList.
 * consumerList and the connection fields must be set before init, which starts the client after
 * all subscriptions are registered.
 */
package com.lorrato.common.mq.ons;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.lorrato.common.mq.AbstractMQConsumerListener;
import com.lorrato.common.mq.MQConsumerService;
import com.lorrato.common.mq.model.ConsumerSubscriber;
import com.lorrato.common.mq.utils.MQConsumserServiceSelectUtils;
import com.lorrato.core.utils.StringUtils;

import java.util.List;
import java.util.Properties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Data
@ToString
@EqualsAndHashCode
@Slf4j
public class OnsMQConsumerListener extends AbstractMQConsumerListener {

    private String accessKey;
    private String secretKey;
    private String namesrvAddr;
    private String groupId;
    private Consumer consumer;
    /** 环境信息，区分测试环境，预发环境和线上环境 */
    private String env = "";
    /** 消费线程数 */
    private Integer consumeThreadNums = 10;
    /** 消费者消费模式 */
    private String messageModel = "CLUSTERING";
    
    @Override
    public void init() {
        Properties properties = new Properties();
        // Only the first env entry names the group, while every entry is subscribed below: env
        // "test,pre" with groupId "order" gives group GID_order_test.
        properties.put(PropertyKeyConst.GROUP_ID, "GID_" + groupId + "_" + env.split(",")[0]);
        properties.put(PropertyKeyConst.AccessKey, accessKey);
        properties.put(PropertyKeyConst.SecretKey, secretKey);
        properties.put(PropertyKeyConst.NAMESRV_ADDR, namesrvAddr);
        properties.put(PropertyKeyConst.MessageModel, messageModel);
        properties.put(PropertyKeyConst.ConsumeThreadNums, consumeThreadNums);
        consumer = ONSFactory.createConsumer(properties);
        List<ConsumerSubscriber> subscribers = MQConsumserServiceSelectUtils.generateSubscribers(consumerList);
        for(ConsumerSubscriber subscriber : subscribers) {
        	String[] envArray = env.split(",");
        	for(String e : envArray) {
        		// Each listener captures its own env value e, and the suffix stripping below
        		// depends on it.
        		consumer.subscribe(subscriber.getTopic() + "_" + e, subscriber.getTags(), new MessageListener() {
        			@Override
        			public Action consume(Message message, ConsumeContext context) {
        				String msgId = message.getMsgID();
        				String topic = message.getTopic();
        				String keys = message.getKey();
        				String tag = message.getTag();
        				byte[] msg = message.getBody();
        				// Strips this env's suffix: topic "order_test" with e "test" becomes
        				// "order", the name the producer was given before it appended "_" + env.
        				int lastIndex = topic.lastIndexOf("_" + e);
        				topic = topic.substring(0, lastIndex);
        				MQConsumerService consumerService = getMQConsumerByTopic(topic, tag);
        				if(log.isDebugEnabled()) {
        					String msgString = new String(msg);
        					// Debug output caps the body at 1024 characters plus "...".
        					if(StringUtils.isNotBlank(msgString) && msgString.length() > 1024) {
        						msgString = msgString.substring(0,  1024) + "...";
        					}
        					log.debug("consume mq, topic=" + topic + ",tag=" + tag + ",msgId=" + msgId + ",message=" + msgString);
        				}
        				if(consumerService != null) {
                    		try {
                    			consumerService.consume(msgId, keys, msg);
                    			// A successful consume acknowledges the message. Any Throwable
                    			// from the service is logged and falls through to ReconsumeLater,
                    			// so the broker redelivers the message.
                    			return Action.CommitMessage;
                    		} catch (Throwable ex) {
                    			if(log.isErrorEnabled()) {
                    				log.error(ex.getMessage(), ex);
                    			}
                    		} 
                    		return Action.ReconsumeLater;
                    	} else {
                    		if(log.isErrorEnabled()) {
                    			log.error("no consumerService found, drop message, topic name = " 
            					+ topic + ", message = " + new String(msg));
                    		}
                    		// When no service matches, the message is still committed, so it is
                    		// dropped rather than redelivered.
                    		return Action.CommitMessage;
                    	}
        			}
                });
        		log.info("mq consumer subscribe [topic={}], [tags={}]", subscriber.getTopic() + "_" + e, subscriber.getTags());
        	}
        }
        consumer.start();

        log.info("RocketMQ initial consumer:{}", namesrvAddr);
	}

}
