/*
 * Registers a MyBatis-Plus TenantLineInnerInterceptor, but only when a DataSource bean exists and
 * tenant.enable is "true". Its handler supplies the tenant id from TenantContextHolder and the
 * tenant_id column name, and it skips the tables listed in the comma-separated tenant.ignoretables
 * property.
 */
package com.lorrato.common.db.configuration;

import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.lorrato.core.context.TenantContextHolder;

import java.util.List;

import javax.sql.DataSource;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 *
 * 多租户配置，通过在每个表加入tenant_id字段来实现多租户，SQL中自动追加tenant_id条件
 *
 */
@Configuration
@ConditionalOnBean(DataSource.class)
@ConditionalOnProperty(name = "tenant.enable",havingValue = "true")
public class MultiTenantConfiguration {

    /**多租户的公共字段*/
    private static final String TENANT_ID_COLUMN = "tenant_id";

    /**排除的表*/
    @Value("#{'${tenant.ignoretables}'.split(',')}")
    private List<String> ignoreTables;


    @Bean
    public TenantLineInnerInterceptor tenantLineInnerInterceptor(){

        return new TenantLineInnerInterceptor(new TenantLineHandler() {
            //获取租户Id
            @Override
            public Expression getTenantId() {
                // If the current context has no tenant, this returns NullValue, so the tenant
                // condition or the inserted tenant_id becomes SQL NULL instead of a number.
                Long tenantId = TenantContextHolder.getTenantId();
                if(tenantId!=null){
                    return new LongValue(TenantContextHolder.getTenantId());
                }
                return new NullValue();
            }

            //租户字段名
            @Override
            public String getTenantIdColumn() {
                return TENANT_ID_COLUMN;
            }

            //过滤的表,返回true表示过滤，不添加对应的tenant_id
            @Override
            public boolean ignoreTable(String tableName) {
                // Backticks are removed and case is ignored before comparing, so "`Sys_Log`"
                // matches a list entry "sys_log". Returning true leaves that table's SQL without a
                // tenant condition.
                return ignoreTables.stream().anyMatch(t -> t.equalsIgnoreCase(tableName.replaceAll("`","")));
            }

        });
    }

}
