/*
 * Builds the subscription list for one message-queue listener bean from the MQConsumerService
 * beans in a Spring context. filteConsumerServices reads each bean's @MQConsumerServiceAttr topic,
 * tags and listener name, and throws MQConsumerException when a required value is empty. It keeps
 * only the beans bound to the requested listener. Its result feeds generateSubscribers, which
 * folds the kept beans into one ConsumerSubscriber per topic. Tags may be SpEL templates, which
 * getTags evaluates while the models are built.
 */
package com.lorrato.common.mq.utils;

import com.lorrato.common.mq.MQConsumerService;
import com.lorrato.common.mq.annotation.MQConsumerServiceAttr;
import com.lorrato.common.mq.exception.MQConsumerException;
import com.lorrato.common.mq.model.ConsumerSubscriber;
import com.lorrato.common.mq.model.MQConsumerAnnationModel;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.SpringUtils;
import com.lorrato.core.utils.StringUtils;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.expression.Expression;
import org.springframework.expression.ParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class MQConsumserServiceSelectUtils {

	private static final Logger log = LoggerFactory.getLogger(MQConsumserServiceSelectUtils.class);

	/**
	 * A bean without the annotation, or with an empty topic or tags, aborts the whole scan rather
	 * than being skipped, even if it belongs to another listener.
	 */
	public static List<MQConsumerAnnationModel> filteConsumerServices(
			ApplicationContext applicationContext, String mqConsumerListenerBeanName,boolean isDefaultConsumserListener) {
		Map<String, MQConsumerService> consumerMap = applicationContext
				.getBeansOfType(MQConsumerService.class);
		List<MQConsumerAnnationModel> resultList = new ArrayList<MQConsumerAnnationModel>();
		for (Map.Entry<String, MQConsumerService> entry : consumerMap.entrySet()) {
			MQConsumerService consumerService = entry.getValue();
			Class<? extends MQConsumerService> clazz = consumerService.getClass();
			Annotation annotation = AnnotationUtils.findAnnotation(clazz,
					MQConsumerServiceAttr.class);
			if (annotation == null) {
				throw new MQConsumerException(
						MQConsumerException.NOT_FOUND_ANNOTATION_ERRORCODE,
						"not found annotation @MQConsumerServiceAttr on class ,please check.");
			}
			MQConsumerAnnationModel annotationModel = new MQConsumerAnnationModel();
			annotationModel.setMqConsumerServiceBeanName(entry.getKey());
			annotationModel.setMqConsumerService(consumerService);
			annotationModel.setMqConsumerServiceAttr(annotation);
			
			Object topicNameObj = AnnotationUtils.getClassAnnotationValue(clazz,
					MQConsumerServiceAttr.class, "topicName");
			Object tagsObj = AnnotationUtils.getClassAnnotationValue(clazz,
					MQConsumerServiceAttr.class, "tags");
			Object consumerListenerBeanNameObj = AnnotationUtils.getClassAnnotationValue(clazz,
					MQConsumerServiceAttr.class, "consumerListenerBeanName");

			// ObjectUtils.isEmpty treats null and an empty string alike, so topicName = "" is
			// rejected the same way as a missing value.
			if(ObjectUtils.isEmpty(topicNameObj)) {
				throw new MQConsumerException(
						MQConsumerException.NO_ANNOTATION_VALUE_ERRORCODE,
						"not found annotation @MQConsumerServiceAttr's [topicName],please check.");
			} else {
				annotationModel.setTopicName(topicNameObj.toString());
			}

			if(ObjectUtils.isEmpty(tagsObj)) {
				throw new MQConsumerException(
						MQConsumerException.NO_ANNOTATION_VALUE_ERRORCODE, 
						"not found annotation @MQConsumerServiceAttr's [tags],please check.");
			} else {
				// Tags are resolved here, so a SpEL template is evaluated once per bean when the
				// scan runs.
				annotationModel.setTags(getTags(tagsObj.toString()));
			}

			// When isDefaultConsumserListener is set, a bean that names no listener adopts the
			// requested one and is therefore kept. Otherwise the missing name is an error.
			if(ObjectUtils.isEmpty(consumerListenerBeanNameObj)) {
				if(!isDefaultConsumserListener) {
					throw new MQConsumerException(
							MQConsumerException.NO_ANNOTATION_VALUE_ERRORCODE, 
							"not found annotation @MQConsumerServiceAttr's [consumerListenerBeanName],please check.");
				}
				annotationModel.setConsumerListenerBeanName(mqConsumerListenerBeanName);
			} else {
				annotationModel.setConsumerListenerBeanName(consumerListenerBeanNameObj.toString());
			}
			
			// A bean naming a different listener is dropped without error; a call with that
			// listener's name picks it up instead.
			if(annotationModel.getConsumerListenerBeanName().equals(mqConsumerListenerBeanName)) {
				resultList.add(annotationModel);
			}
		}
		return resultList;
	}
	
	/**
	 * Subscribers keep the order in which topics first appear in consumerList, and an empty list
	 * yields an empty result.
	 */
	public static List<ConsumerSubscriber> generateSubscribers(List<MQConsumerAnnationModel> consumerList) {
		List<ConsumerSubscriber> subscribers = new ArrayList<ConsumerSubscriber>();
		for(MQConsumerAnnationModel annotation : consumerList) {
			// Example: beans on topic "A" with tags "x" and then "y" give one subscriber for "A"
			// with tags "x || y", while a bean on topic "B" gets its own subscriber.
			if(!subscribers.stream().anyMatch(s -> s.getTopic().equals(annotation.getTopicName()))) {
				ConsumerSubscriber subscriber = new ConsumerSubscriber();
				subscriber.setTopic(annotation.getTopicName());
				subscriber.setTags(annotation.getTags());
				subscribers.add(subscriber);
			} else {
				// get() cannot fail here because the anyMatch above has just found a subscriber
				// with this topic.
				ConsumerSubscriber subscriber = subscribers.stream()
						.filter(s -> s.getTopic().equals(annotation.getTopicName())).findFirst().get();
				subscriber.setTags(subscriber.getTags() + " || " + annotation.getTags());
			}
		}
		return subscribers;
	}
	
	// Tags written as a "#{...}" template are evaluated as SpEL against the Spring beans
	private static String getTags(String tags) {
		if(StringUtils.isNotBlank(tags)) {
			// Only a value wrapped entirely in "#{" and "}" is evaluated; any other value,
			// including a blank one, is returned unchanged.
			if(tags.startsWith("#{") && tags.endsWith("}")) {
				StandardEvaluationContext context = new StandardEvaluationContext();
				// The resolver lets the expression reach beans through the @beanName syntax, using
				// the context that SpringUtils holds.
				BeanFactoryResolver beanFactoryResolver = new BeanFactoryResolver(SpringUtils.getApplicationContext());
				context.setBeanResolver(beanFactoryResolver);
				
				SpelExpressionParser expressionParser = new SpelExpressionParser();
				// TEMPLATE_EXPRESSION evaluates only the #{...} part, so literal text around it is
				// kept as written.
				Expression expression = expressionParser.parseExpression(tags, ParserContext.TEMPLATE_EXPRESSION);
				// The raw template is exposed as #tags inside the expression.
				context.setVariable("tags", tags);
				tags = expression.getValue(context,String.class);
				log.debug(">>>>>>>>>>>>>>>>>>>>Spel MQ tags={}",tags);

			}
		}
		return tags;
	}
}
