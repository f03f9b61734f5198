/*
 * Holds the AES key from the db.encrypt.aesKey property, which both aspects use for encryption and
 * decryption. The bean is only created when a DataSource bean exists.
 */
package com.lorrato.common.db.configuration;

import javax.sql.DataSource;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Configuration;

/**
 * 字段加解密配置
 *
 */
@Data
@Configuration
@ConditionalOnBean(DataSource.class)
public class EncryptParameterConfiguration {

    @Value("${db.encrypt.aesKey}")
    public String aesKey;

}
