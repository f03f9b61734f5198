package com.lorrato.common.lock.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分布式锁,若锁被占用则直接返回快速失败
 */
@Inherited
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TryLock {

	/**
	 * 设置资源名字，Spel表达式 示例值：#user.username 或#user.username+'-'+#user.loginname
	 *
	 * @return
	 */
	String resourceName();

	/**
	 * 等待时间(秒)
	 *
	 * @return
	 */
	int waitSeconds() default 5;

	/**
	 * 加锁超时时间(秒)
	 *
	 * @return
	 */
	int expireSeconds() default 30;

	/**
	 * 获取锁失败消息
	 */
	String message() default "数据正在处理中，请稍后再试";
}
