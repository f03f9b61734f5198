/*
 * Logs each message that the exampleListener bean delivers on topic "example", with its id, keys
 * and body as text. No tags are set, so MQTest's untagged case applies: the subscription uses
 * default and still receives untagged sends such as the controller's.
 */
package com.lorrato.example;

import com.lorrato.common.mq.MQConsumerService;
import com.lorrato.common.mq.annotation.MQConsumerServiceAttr;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@MQConsumerServiceAttr(topicName = "example", consumerListenerBeanName = "exampleListener")
public class ExampleConsumer implements MQConsumerService {

    @Override
    public void consume(String msgId, String keys, byte[] body) {
        log.info("received message {} keys={}: {}", msgId, keys, new String(body));
    }
}
