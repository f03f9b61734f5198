/*
 * Exposes the access key, secret key, group id and name-server address through getters. None of
 * the placeholders has a default, so the context fails to start if any property is missing.
 */
package com.lorrato.common.utility.mq;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 埋点 ONS 生产者配置，取自 buried.mq.*
 */
@Configuration("buriedOnsMQProducerConfiguration")
public class BuriedOnsMQProducerConfiguration {

    @Value("${buried.mq.accessKey}")
    private String accessKey;

    @Value("${buried.mq.secretKey}")
    private String secretKey;

    @Value("${buried.mq.groupId}")
    private String groupId;

    @Value("${buried.mq.namesrvAddr}")
    private String namesrvAddr;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }
}
