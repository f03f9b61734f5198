/*
 * Builds and starts a RocketMQ push consumer, then routes each delivered message to a business
 * handler by its topic and tag. init() looks up the nameserver address for the configured room and
 * creates the consumer. It subscribes to the topic/tag pairs derived from the inherited
 * consumerList, registers one of the two listener fields and starts the client. Each listener
 * loops over its batch, calls getMQConsumerByTopic, and turns the handler's outcome into a
 * RocketMQ status. The setters must be called before init(), since settings are copied into the
 * client only there.
 */
package com.lorrato.common.mq.rocket;

import com.lorrato.common.mq.AbstractMQConsumerListener;
import com.lorrato.common.mq.MQConsumerService;
import com.lorrato.common.mq.exception.MQConsumerException;
import com.lorrato.common.mq.model.ConsumerSubscriber;
import com.lorrato.common.mq.utils.MQConsumserServiceSelectUtils;
import com.lorrato.core.utils.ListUtils;
import com.lorrato.core.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Title: RocketMQConsumerListener</p>
 * <p>Description: RocketMQ消费者端监听器</p>
 */
public class RocketMQConsumerListener extends AbstractMQConsumerListener {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQConsumerListener.class);

    /**
     * Stays null until init() reaches construction, so it remains null when the room has no
     * address; init() overwrites any instance passed to setConsumer.
     */
    private DefaultMQPushConsumer consumer;

    /**
     * Key into namesrvAddr that selects which nameserver address this consumer connects to.
     */
    private String room;

    private String consumerGroupName;//消费组名称

    /**
     * Keyed by room; starts empty, so init() finds no address until a map is supplied.
     */
    private Map<String,String> namesrvAddr = new HashMap<>();//nameserver地址

    /**
     * Copied into the client's consume thread pool by init() only; changing these after start does
     * not affect the running consumer.
     */
    private int consumerThreadMin = 5;//最小阈值
    private int consumerThreadMax = 10;//最大阈值

    /**
     * Applied before start(), so it governs where a new consumer group begins reading.
     */
    private ConsumeFromWhere consumerFromWhere = ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET;// 消费起始位置

    /**
     * Only BROADCASTING is acted on; null or any other value leaves the client's own default
     * model.
     */
    private MessageModel messageModel;//集群模式或广播模式

    /**
     * Only the exact, case-sensitive value "Orderly" selects the orderly listener; null or
     * anything else selects the concurrent one.
     */
    private String messageListenerType;//消费者监听类型

    @Override
    public void init() throws MQConsumerException {
        // An empty subscription list fails with an exception, whereas a missing address below only
        // logs and returns.
        if (ListUtils.isEmpty(this.consumerList)) {
            throw new MQConsumerException(MQConsumerException.INITIAL_ERRORCODE, "请指定topic!");
        }
        String addr = this.namesrvAddr.get(this.room);//地址
        if(StringUtils.isEmpty(addr)) {
            if(logger.isErrorEnabled()) {
                logger.error("RocketMQ consumer initial failed, no valid address config.");
            }
            // Returns normally with no consumer created, so callers cannot tell this case apart
            // from success by the return alone.
            return;
        }
        try {

            // Every setting is applied before start() because the client reads its configuration
            // when it starts.
            this.consumer = new DefaultMQPushConsumer(this.consumerGroupName);
            this.consumer.setNamesrvAddr(addr);
            this.consumer.setConsumeThreadMin(this.consumerThreadMin);
            this.consumer.setConsumeThreadMax(this.consumerThreadMax);

            //订阅多个topic和tags
            List<ConsumerSubscriber> subscribers = MQConsumserServiceSelectUtils.generateSubscribers(this.consumerList);
            for(ConsumerSubscriber subscriber:subscribers) {
                // subscribe can throw MQClientException, which is caught below and rewrapped like
                // a start failure.
                this.consumer.subscribe(subscriber.getTopic(),subscriber.getTags());
                logger.debug("mq consumer subscribe [topic={}], [tags={}]", subscriber.getTopic(), subscriber.getTags());
            }
            //消费起始位置
            this.consumer.setConsumeFromWhere(this.consumerFromWhere);
            //注册消费者监听
            if ("Orderly".equals(this.messageListenerType)) {
                // Both listener fields are set when the object is constructed, so either is ready
                // here.
                consumer.registerMessageListener(orderlyMessageListener);
            }else {
                consumer.registerMessageListener(concurrentlyMessageListener);
            }
            //消费模式
            if (this.messageModel != null && this.messageModel.equals(MessageModel.BROADCASTING)) {
                consumer.setMessageModel(MessageModel.BROADCASTING);
            }
            //consumer启动
            this.consumer.start();
        } catch (MQClientException e) {
            // The consumer field may already hold a created but unstarted client when this is
            // thrown.
            throw new MQConsumerException(MQConsumerException.INITIAL_ERRORCODE,"RocketMQ consumer initial failed",e);
        }
        if(logger.isDebugEnabled()) {
            logger.debug("RocketMQ initial consumer:{}", addr);
        }
    }

    /**
     * Handles a batch in delivery order; a failing handler returns RECONSUME_LATER for the whole
     * batch, so in a multi-message batch earlier, already handled messages may be delivered again.
     */
    MessageListenerConcurrently concurrentlyMessageListener = new MessageListenerConcurrently() {
        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> list, ConsumeConcurrentlyContext context) {
            for (MessageExt msg : list){
                //消息唯一ID
                String msgId = msg.getMsgId();
                //当前消息对应的topic
                String topic = msg.getTopic();
                //key
                String keys = msg.getKeys();
                //消息对应的tag
                String tag = msg.getTags();
                //消息内容
                byte[] message = msg.getBody();
                //根据topic和tag从消费管理器中获取消费处理类
                MQConsumerService consumerService = getMQConsumerByTopic(topic, tag);
                if(logger.isDebugEnabled()) {
                    // new String decodes with the platform default charset, for this log line only;
                    // the producers encode UTF-8.
                    logger.debug("consume mq, topic=" + topic + ",msgId=" + msgId + ",message=" + new String(message));
                }
                // The lookup result decides the outcome: a handler runs the message, while no
                // handler means the message is dropped as consumed.
                if(consumerService != null) {
                    try {
                        //具体业务逻辑
                        consumerService.consume(msgId,keys,message);
                    } catch (Throwable ex) {
                        if (logger.isErrorEnabled()) {
                            logger.error(ex.getMessage(), ex);
                        }
                        // Throwable is caught, so Errors thrown by the handler also trigger a
                        // retry instead of propagating into the client thread.
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                } else {
                    if(logger.isErrorEnabled()) {
                        logger.error("no consumerService found, drop message, topic name = " + topic + ", message = " + new String(message));
                    }
                    // Returning here ends the loop, so later messages in the same batch get no
                    // handler call and are acknowledged with the batch.
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    };

    /**
     * Same routing as the concurrent listener, but a handler failure suspends the current queue
     * briefly and retries, keeping messages in that queue in order.
     */
    MessageListenerOrderly orderlyMessageListener = new MessageListenerOrderly() {
        @Override
        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> list, ConsumeOrderlyContext context) {
            for (MessageExt msg : list){
                //消息唯一ID
                String msgId = msg.getMsgId();
                //当前消息对应的topic
                String topic = msg.getTopic();
                //key
                String keys = msg.getKeys();
                //消息对应的tag
                String tag = msg.getTags();
                //消息内容
                byte[] message = msg.getBody();
                //根据topic和tag从消费管理器中获取消费处理类
                MQConsumerService consumerService = getMQConsumerByTopic(topic, tag);
                if(logger.isDebugEnabled()) {
                    logger.debug("consume mq, topic=" + topic + ",msgId=" + msgId + ",message=" + new String(message));
                }
                if(consumerService != null) {
                    try {
                        //具体业务逻辑
                        consumerService.consume(msgId,keys,message);
                    } catch (Throwable ex) {
                        if (logger.isErrorEnabled()) {
                            logger.error(ex.getMessage(), ex);
                        }
                        // Suspending the queue, unlike RECONSUME_LATER, retries in place so later
                        // messages in the queue are not processed ahead of the failed one.
                        return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                    }
                } else {
                    // This log call is not wrapped in an isErrorEnabled check, so the message body
                    // is decoded into a String even when error logging is off.
                    logger.error("no consumerService found, drop message, topic name = " + topic + ", message = " + new String(message));
                    // As in the concurrent listener, returning SUCCESS here skips any remaining
                    // messages in the batch.
                    return ConsumeOrderlyStatus.SUCCESS;
                }
            }
            return ConsumeOrderlyStatus.SUCCESS;
        }
    };

    public DefaultMQPushConsumer getConsumer() {
        return consumer;
    }

    /**
     * A consumer set here is replaced when init() finds an address, because init() always
     * constructs a new one.
     */
    public void setConsumer(DefaultMQPushConsumer consumer) {
        this.consumer = consumer;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getConsumerGroupName() {
        return consumerGroupName;
    }

    public void setConsumerGroupName(String consumerGroupName) {
        this.consumerGroupName = consumerGroupName;
    }

    public Map<String, String> getNamesrvAddr() {
        return namesrvAddr;
    }

    /**
     * Replaces the whole room-to-address map; init() reads it once, so later changes do not
     * reconnect a started consumer.
     */
    public void setNamesrvAddr(Map<String, String> namesrvAddr) {
        this.namesrvAddr = namesrvAddr;
    }

    public int getConsumerThreadMin() {
        return consumerThreadMin;
    }

    public void setConsumerThreadMin(int consumerThreadMin) {
        this.consumerThreadMin = consumerThreadMin;
    }

    public int getConsumerThreadMax() {
        return consumerThreadMax;
    }

    public void setConsumerThreadMax(int consumerThreadMax) {
        this.consumerThreadMax = consumerThreadMax;
    }

    public ConsumeFromWhere getConsumerFromWhere() {
        return consumerFromWhere;
    }

    public void setConsumerFromWhere(ConsumeFromWhere consumerFromWhere) {
        this.consumerFromWhere = consumerFromWhere;
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }

    public void setMessageModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public String getMessageListenerType() {
        return messageListenerType;
    }

    /**
     * Stored as given; see the field for which values choose the orderly listener.
     */
    public void setMessageListenerType(String messageListenerType) {
        this.messageListenerType = messageListenerType;
    }
}
