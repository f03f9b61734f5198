package com.lorrato.common.cache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 读缓存
 */
@Target({ ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface ReadCache {
	/**
	 * 缓存类型
	 * @return
	 */
	CacheType cacheType();
	/**
	 * 键的字段名称，可直接占用方法参数的key或value字段（如{key}、
	 * {value}），也可以支持方法输入参数成员字段（如{user.name}）
	 * @return
	 */
	String keyName();

    /**
     * 当cacheType为KeyFieldValue时，需要指定的字段名称
     * @return
     */
    String fieldName() default "";


    /**
     * 过期时间（秒），大于0时生效
     */
    int expireSeconds() default -1;

    /**
     * 针对返回值是是list类型
     * @return
     */
    Class<?> listType() default Object.class;
}
