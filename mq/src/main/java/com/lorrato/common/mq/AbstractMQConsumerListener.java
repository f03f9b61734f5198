/*
 * Base for consumer listeners. It keeps the registered consumer models and resolves a message's
 * topic and tags to its consumer service. Subclasses build the client in init and may override the
 * subscribe, suspend and resume hooks, which do nothing here.
 */
package com.lorrato.common.mq;

import com.lorrato.common.mq.model.MQConsumerAnnationModel;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMQConsumerListener {
	/** 自动绑定的消费者服务 */
	protected List<MQConsumerAnnationModel> consumerList = new ArrayList<MQConsumerAnnationModel>();

	public List<MQConsumerAnnationModel> getConsumerList() {
		return consumerList;
	}

	public void setConsumerList(List<MQConsumerAnnationModel> consumerList) {
		this.consumerList = consumerList;
	}

	/**
	 * 初始化基础信息
	 */
	abstract public void init() ;
	
	/**
	 * 获取MQConsumserService
	 * @param topic
	 * @param tags
	 * @return
	 */
	public MQConsumerService getMQConsumerByTopic(String topic, String tags) {
		// Scans the list in order, and the first model whose topic and tags both match wins; topic
		// and tags must not be null.
		for(MQConsumerAnnationModel annotation : consumerList) {
			if(topic.equals(annotation.getTopicName()) && tags.equals(annotation.getTags())) {
				return annotation.getMqConsumerService();
			}
		}
		return null;
	}
	
	public void subscribe(String topic) {}

	public void suspend() {}

	public void resume() {}
}
