/*
 * Sends messages to RocketMQ. init() picks the name server address stored in namesrvAddr under
 * room, then builds and starts one DefaultMQProducer with the group name and size limit set here.
 * Each produce method checks topic and message, serializes the message to JSON as UTF-8 bytes and
 * sends it synchronously, through messageQueueSelector when one is set. The delay variants also
 * set a delay level, and the four-argument forms let the caller set tags. The produce methods use
 * the producer that init() created, so init() must run first; destroy(), and finalize() through
 * it, shut the producer down.
 */
package com.lorrato.common.mq.rocket;

import com.lorrato.common.mq.MQProducerService;
import com.lorrato.common.mq.exception.MQProducerException;
import com.lorrato.common.mq.model.RocketMQConstants;
import com.lorrato.core.utils.JsonUtils;
import com.lorrato.core.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * <p>Title: RocketMQProducerService</p>
 * <p>Description: RocketMQ生产者服务</p>
 */
public class RocketMQProducerService implements MQProducerService, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(RocketMQProducerService.class);

    /**
     * Created by init(). It stays null when no address is configured for the room.
     */
    private DefaultMQProducer producer;

    /**
     * Optional. When set, every send goes through it with keys as the selector argument.
     */
    private MessageQueueSelector messageQueueSelector;

    /**
     * Key into namesrvAddr, read only by init(), so changing it after init() does not move a
     * running producer.
     */
    private String room;

    /**
     * Passed to the DefaultMQProducer constructor in init(); later changes have no effect on the
     * started producer.
     */
    private String producerGroupName;

    /**
     * Maps a room name to a name server address; only the entry under room is used.
     */
    private Map<String,String> namesrvAddr = new HashMap<>();//nameserver地址

    /**
     * Null means 1024*128 = 131072 bytes (128 KiB).
     */
    private Integer maxMessageSize;

    /**
     * Any MQClientException from building or starting the client is rethrown as
     * MQProducerException with INITIAL_ERRORCODE.
     */
    public void init() throws MQProducerException {

        // A room with no address is logged and init() returns normally without creating or
        // starting a producer.
        String addr = this.namesrvAddr.get(this.room);//地址
        if(StringUtils.isEmpty(addr)) {
            logger.error("RocketMQ initial failed, no valid address config.");
            return;
        }
        try {
            this.producer = new DefaultMQProducer(this.producerGroupName);
            this.producer.setNamesrvAddr(addr);
            // The field is unboxed only when it is not null, so a null value never reaches the
            // setter; for example, setting 262144 passes 262144 unchanged.
            this.producer.setMaxMessageSize(this.maxMessageSize == null ? 1024*128 : this.maxMessageSize);
            // start() comes after every setter, so the client starts with the address and size
            // limit set above.
            this.producer.start();
        } catch (MQClientException e) {
            throw new MQProducerException(MQProducerException.INITIAL_ERRORCODE,"RocketMQ producer initial failed",e);
        }
        logger.info("RocketMQ producer initial success, producer:" + addr);
    }

    /**
     * 容器关闭时停止生产者；init() 未创建生产者时无事可做
     */
    @Override
    public void destroy() {
        // destroy() can be reached from both the container and finalize(), so shutdown() may be
        // called more than once on the same producer.
        if (this.producer != null) {
            this.producer.shutdown();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Shuts the producer down when the object is collected, then lets Object.finalize run.
        destroy();
        super.finalize();
    }

    /**
     * An empty topic or message returns the string "error" instead of throwing, while send
     * failures throw. On success the broker's message id is returned.
     */
    @Override
    public String produce(String topic, String keys, Object message) {
        if(StringUtils.isEmpty(topic)) {
            if(logger.isErrorEnabled()) {
                logger.error("topic is null, please check.");
            }
            // The caller must compare the result with "error" to tell these rejections apart from
            // a real message id.
            return "error";
        }
        // ObjectUtils.isEmpty rejects empty strings, arrays, collections and maps as well as null.
        if (ObjectUtils.isEmpty(message)) {
            if(logger.isErrorEnabled()) {
                logger.error("message is null, please check.");
            }
            return "error";
        }

        // The tag is fixed to "default". The body is the message's JSON, encoded as UTF-8.
        Message msg = new Message(topic,RocketMQConstants.DefaultTags,keys, JsonUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8));
        // Assigned on every path of the try block that does not throw, so it is set when the
        // logging below reads it.
        SendResult sendResult;
        try {
            if (this.messageQueueSelector == null) {
                // With no selector the client chooses the target queue itself, so messages with
                // equal keys may land on different queues.
                sendResult = this.producer.send(msg);
            }else {
                // keys is the selector argument, so equal keys reach the same queue whenever the
                // selector maps keys deterministically.
                sendResult = this.producer.send(msg, this.messageQueueSelector,keys);
            }
        } catch (MQClientException | RemotingException | MQBrokerException | InterruptedException e) {
            // Checked client, network, broker and interrupt failures are all rethrown as
            // MQProducerException with PRODUCE_ERRORCODE.
            throw new MQProducerException(MQProducerException.PRODUCE_ERRORCODE,e.getMessage(),e);
        }

        // The guard keeps sendResult.toString() from being built when debug logging is off.
        if(logger.isDebugEnabled()) {
            logger.debug("send message:" + sendResult.toString());
        }
        // The id the broker assigned, which consumers see as msgId.
        return sendResult.getMsgId();
    }

    /**
     * Same as produce but with a delay level. Level 0 sends without delay, and positive levels
     * index the broker's delay table.
     */
    @Override
    public String produceDelay(String topic, String keys, Object message, int delayLevel) {
        // The validation order and "error" results are the same as in produce, so an empty topic
        // is reported before an empty message.
        if(StringUtils.isEmpty(topic)) {
            if(logger.isErrorEnabled()) {
                logger.error("topic is null, please check.");
            }
            return "error";
        }
        if (ObjectUtils.isEmpty(message)) {
            if(logger.isErrorEnabled()) {
                logger.error("message is null, please check.");
            }
            return "error";
        }

        // The message uses the same fixed tag and JSON body as produce; only the delay level below
        // differs.
        Message msg = new Message(topic,RocketMQConstants.DefaultTags,keys, JsonUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8));
        //设置延时消息的延时等级
        msg.setDelayTimeLevel(delayLevel);

        SendResult sendResult;
        try {
            if (this.messageQueueSelector == null) {
                sendResult = this.producer.send(msg);
            }else {
                // The selector gets keys, as in produce, so a delayed message with the same keys
                // goes through the same selector logic as an immediate one.
                sendResult = this.producer.send(msg, this.messageQueueSelector,keys);
            }
        } catch (MQClientException | RemotingException | MQBrokerException | InterruptedException e) {
            // Failures are wrapped exactly as in produce, with PRODUCE_ERRORCODE and the cause
            // kept.
            throw new MQProducerException(MQProducerException.PRODUCE_ERRORCODE,e.getMessage(),e);
        }

        if(logger.isDebugEnabled()) {
            logger.debug("send delay message:" + sendResult.toString());
        }
        return sendResult.getMsgId();
    }

    /**
     * Same as the two-argument produce, with caller-supplied tags in place of "default".
     */
    @Override
    public String produce(String topic, String keys, String tags, Object message) {
        // Only topic and message are checked; tags and keys go to the Message unchecked.
        if(StringUtils.isEmpty(topic)) {
            if(logger.isErrorEnabled()) {
                logger.error("topic is null, please check.");
            }
            return "error";
        }
        if (ObjectUtils.isEmpty(message)) {
            if(logger.isErrorEnabled()) {
                logger.error("message is null, please check.");
            }
            return "error";
        }

        // Consumers filtering by tag receive this message only when their tag expression matches
        // the tags given here.
        Message msg = new Message(topic,tags,keys, JsonUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8));
        SendResult sendResult;
        try {
            if (this.messageQueueSelector == null) {
                sendResult = this.producer.send(msg);
            }else {
                // Routing ignores tags: the selector still receives only keys.
                sendResult = this.producer.send(msg, this.messageQueueSelector,keys);
            }
        } catch (MQClientException | RemotingException | MQBrokerException | InterruptedException e) {
            throw new MQProducerException(MQProducerException.PRODUCE_ERRORCODE,e.getMessage(),e);
        }

        if(logger.isDebugEnabled()) {
            logger.debug("send message:" + sendResult.toString());
        }
        return sendResult.getMsgId();
    }

    /**
     * Combines the caller's tags with a delay level; for example tags "order" and delayLevel 3
     * send a message tagged "order" that the broker holds for the third entry of its delay table.
     */
    @Override
    public String produceDelay(String topic, String keys, String tags, Object message, int delayLevel) {
        if(StringUtils.isEmpty(topic)) {
            if(logger.isErrorEnabled()) {
                logger.error("topic is null, please check.");
            }
            return "error";
        }
        if (ObjectUtils.isEmpty(message)) {
            if(logger.isErrorEnabled()) {
                logger.error("message is null, please check.");
            }
            return "error";
        }

        // Built the same way as the tag-taking produce, before the delay level is added.
        Message msg = new Message(topic,tags,keys, JsonUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8));
        //设置延时消息的延时等级
        msg.setDelayTimeLevel(delayLevel);

        SendResult sendResult;
        try {
            if (this.messageQueueSelector == null) {
                sendResult = this.producer.send(msg);
            }else {
                // keys is again the selector argument, so the delay level does not change queue
                // choice.
                sendResult = this.producer.send(msg, this.messageQueueSelector,keys);
            }
        } catch (MQClientException | RemotingException | MQBrokerException | InterruptedException e) {
            // Same wrapping as the other send methods.
            throw new MQProducerException(MQProducerException.PRODUCE_ERRORCODE,e.getMessage(),e);
        }

        if(logger.isDebugEnabled()) {
            logger.debug("send delay message:" + sendResult.toString());
        }
        // Same as the other send methods: the id the broker assigned to the message.
        return sendResult.getMsgId();
    }

    public MessageQueueSelector getMessageQueueSelector() {
        return messageQueueSelector;
    }

    public void setMessageQueueSelector(MessageQueueSelector messageQueueSelector) {
        // Read on every send, so setting or clearing it changes routing for the sends that follow,
        // even after init().
        this.messageQueueSelector = messageQueueSelector;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        // Only init() reads room, so this must be called before init().
        this.room = room;
    }

    public String getProducerGroupName() {
        return producerGroupName;
    }

    public void setProducerGroupName(String producerGroupName) {
        this.producerGroupName = producerGroupName;
    }

    public Map<String, String> getNamesrvAddr() {
        return namesrvAddr;
    }

    public void setNamesrvAddr(Map<String, String> namesrvAddr) {
        // Replaces the whole map; init() looks up room in whichever map is set when it runs.
        this.namesrvAddr = namesrvAddr;
    }

    public Integer getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(Integer maxMessageSize) {
        // Applied only in init(); a value set afterwards does not reach the running producer.
        this.maxMessageSize = maxMessageSize;
    }
}
