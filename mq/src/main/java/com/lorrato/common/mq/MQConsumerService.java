package com.lorrato.common.mq;

/**
 * Called once per received message. Throwing from consume makes the ONS listener return
 * ReconsumeLater, so the broker redelivers it.
 */
public interface MQConsumerService {
	/**
	 * 消费消息
	 * @param msgId 消息ID
	 * @param keys 唯一key
	 * @param body 消息
	 */
	void consume(String msgId, String keys, byte[] body);
}
