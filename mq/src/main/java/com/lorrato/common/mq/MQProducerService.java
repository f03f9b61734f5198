package com.lorrato.common.mq;

/**
 * Topics passed here are logical names; the ONS implementation sends to topic + "_" + env. There,
 * delayLevel counts seconds from now, so 30 means delivery about 30 s later.
 */
public interface MQProducerService {

	/**
	 * MQ消息发送
	 * 
	 * @param topic
	 *            主题
	 * @param keys
	 *            唯一key
	 * @param message
	 *            消息
	 * @return 消息messageId
	 */
	String produce(String topic, String keys, Object message);

	/**
	 * MQ消息发送
	 *
	 * @param topic
	 *            主题
	 * @param keys
	 *            唯一key
	 * @param tag
	 *            标签
	 * @param message
	 *            消息
	 * @return 消息messageId
	 */
	String produce(String topic, String keys, String tag, Object message);

	
	/**
	 * MQ消息发送
	 * 
	 * @param topic
	 *            主题
	 * @param keys
	 *            唯一key
	 * @param message
	 *            消息
	 * @return 消息messageId
	 */
	String produceDelay(String topic, String keys, Object message, int delayLevel);
	
	/**
	 * MQ消息发送
	 * 
	 * @param topic
	 *            主题
	 * @param keys
	 *            唯一key
	 * @param tag
	 *            标签
	 * @param message
	 *            消息
	 * @return 消息messageId
	 */
	String produceDelay(String topic, String keys, String tag, Object message, int delayLevel);
}
