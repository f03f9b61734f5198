/*
 * Builds by hand the library services that the example's controller and consumer inject: a Redis
 * cache and an OSS file service, each handed out through its factory, a Redisson client on the
 * same Redis address, a RocketMQ producer and listener that share one name-server address, and the
 * MyBatis-Plus interceptor chain. Each service is given its settings through setters and then
 * started inside its own bean method. No injected user is handed a service that has not been
 * initialised.
 */
package com.lorrato.example;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.lorrato.common.cache.CacheServiceFactory;
import com.lorrato.common.cache.MasterSlaveRedisCacheServiceImpl;
import com.lorrato.common.file.AliyunOssFileServiceImpl;
import com.lorrato.common.file.FileServiceFactory;
import com.lorrato.common.mq.rocket.RocketMQConsumerListener;
import com.lorrato.common.mq.rocket.RocketMQProducerService;
import com.lorrato.common.mq.utils.MQConsumserServiceSelectUtils;

import java.util.Collections;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * The host's part: the beans the library's parts ask for.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * The name-server address shared by the producer and the listener. Both register it under the
     * room key "local".
     */
    @Value("${example.rocketmq.namesrv}")
    private String namesrv;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CacheServiceFactory cacheServiceFactory(@Value("${example.redis}") String redis) throws Exception {
        MasterSlaveRedisCacheServiceImpl cache = new MasterSlaveRedisCacheServiceImpl();
        cache.setIp(redis);
        cache.setPrefix("example:");
        // Only the factory becomes a bean, so the container never initialises the cache itself.
        // afterPropertiesSet has to run here, after the address and the prefix are set.
        cache.afterPropertiesSet();
        CacheServiceFactory factory = new CacheServiceFactory();
        factory.setCacheService(cache);
        return factory;
    }

    @Bean
    public RedissonClient redissonClient(@Value("${example.redis}") String redis) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + redis);
        return Redisson.create(config);
    }

    @Bean
    public FileServiceFactory fileServiceFactory(@Value("${example.oss.endpoint}") String endpoint) {
        AliyunOssFileServiceImpl oss = new AliyunOssFileServiceImpl();
        oss.setEndPoint(endpoint);
        oss.setAccessKeyId("example");
        oss.setAccessKeySecret("example");
        oss.setBucketName("example");
        oss.init();
        FileServiceFactory factory = new FileServiceFactory();
        factory.setFileService(oss);
        return factory;
    }

    @Bean
    public RocketMQProducerService rocketMQProducerService() {
        RocketMQProducerService producer = new RocketMQProducerService();
        producer.setRoom("local");
        producer.setNamesrvAddr(Collections.singletonMap("local", namesrv));
        producer.setProducerGroupName("exampleProducer");
        producer.init();
        return producer;
    }

    @Bean
    public RocketMQConsumerListener exampleListener(ApplicationContext context) {
        RocketMQConsumerListener listener = new RocketMQConsumerListener();
        // The room must be a key of the address map set on the next line. MQTest shows that a room
        // with no entry in the map leaves init without a consumer, so nothing would be consumed.
        listener.setRoom("local");
        listener.setNamesrvAddr(Collections.singletonMap("local", namesrv));
        listener.setConsumerGroupName("exampleConsumer");
        // Collects the consumer beans whose @MQConsumerServiceAttr names exampleListener, which
        // includes ExampleConsumer. A consumer bean that lacks the annotation makes this call
        // throw MQConsumerException, which stops startup.
        listener.setConsumerList(MQConsumserServiceSelectUtils.filteConsumerServices(context, "exampleListener", true));
        listener.init();
        return listener;
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor(TenantLineInnerInterceptor tenantLineInnerInterceptor) {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The tenant-line interceptor is injected from elsewhere in the context and is the only
        // inner interceptor added to the chain.
        interceptor.addInnerInterceptor(tenantLineInnerInterceptor);
        return interceptor;
    }
}
