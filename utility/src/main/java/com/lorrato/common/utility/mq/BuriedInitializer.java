/*
 * Builds the ONS message producer bean named "buriedMqProducerFactory". Connection settings come
 * from a BuriedOnsMQProducerConfiguration bean and the environment name from the
 * server.environment property. The producer service is configured, initialized, and then wrapped
 * in the factory.
 */
package com.lorrato.common.utility.mq;

import com.lorrato.common.mq.MQProducerFactory;
import com.lorrato.common.mq.ons.OnsMQProducerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BuriedInitializer {
    private static final Logger log = LoggerFactory.getLogger(BuriedInitializer.class);

    @Autowired
    @Qualifier("buriedOnsMQProducerConfiguration")
    private BuriedOnsMQProducerConfiguration buriedOnsMQProducerConfiguration;

    /**
     * Handed to the producer service as its env setting, next to the connection values taken from
     * the config bean.
     */
    @Value("${server.environment}")
    private String environment;

    /**
     * 初始化ONS MQ
     */
    @Bean(value = "buriedMqProducerFactory")
    public MQProducerFactory initOnsMQProducer(BuriedOnsMQProducerConfiguration config) {
        MQProducerFactory factory = new MQProducerFactory();
        OnsMQProducerService producerService = new OnsMQProducerService();
        producerService.setAccessKey(config.getAccessKey());
        producerService.setSecretKey(config.getSecretKey());
        producerService.setGroupId(config.getGroupId());
        producerService.setNamesrvAddr(config.getNamesrvAddr());
        producerService.setEnv(environment);
        // init() runs only after the credentials, group id, name server address and env are set,
        // so the factory receives a service already initialized with them.
        producerService.init();
        factory.setProducerService(producerService);
        return factory;
    }


}
