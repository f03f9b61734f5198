/*
 * Holds one consumer registration: the topic and tags it handles, the bean names involved, the
 * consumer service instance and the source annotation. AbstractMQConsumerListener scans a list of
 * these and matches topic and tags exactly to pick the service for a message.
 */
package com.lorrato.common.mq.model;

import com.lorrato.common.mq.MQConsumerService;

import java.io.Serializable;
import java.lang.annotation.Annotation;

public class MQConsumerAnnationModel implements Serializable {

	private static final long serialVersionUID = 5474188968225567183L;
	
	private String topicName;
	/**
	 * During lookup this is compared with the incoming message tag by exact string equality.
	 */
	private String tags;
	private String consumerListenerBeanName;
	private String mqConsumerServiceBeanName;
	/**
	 * This is the instance the lookup returns; if it is left null, a matching message is logged
	 * and dropped by the ONS listener.
	 */
	private MQConsumerService mqConsumerService;
	private Annotation mqConsumerServiceAttr;
	
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	public String getTopicName() {
		return topicName;
	}
	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}
	
	public String getConsumerListenerBeanName() {
		return consumerListenerBeanName;
	}
	public void setConsumerListenerBeanName(String consumerListenerBeanName) {
		this.consumerListenerBeanName = consumerListenerBeanName;
	}
	
	public MQConsumerService getMqConsumerService() {
		return mqConsumerService;
	}
	public void setMqConsumerService(MQConsumerService mqConsumerService) {
		this.mqConsumerService = mqConsumerService;
	}
	public String getMqConsumerServiceBeanName() {
		return mqConsumerServiceBeanName;
	}
	public void setMqConsumerServiceBeanName(String mqConsumerServiceBeanName) {
		this.mqConsumerServiceBeanName = mqConsumerServiceBeanName;
	}
	
	public Annotation getMqConsumerServiceAttr() {
		return mqConsumerServiceAttr;
	}
	public void setMqConsumerServiceAttr(Annotation mqConsumerServiceAttr) {
		this.mqConsumerServiceAttr = mqConsumerServiceAttr;
	}
}
