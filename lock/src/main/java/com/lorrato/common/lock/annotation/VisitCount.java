package com.lorrato.common.lock.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 基于redis的限流注解 主要应用于：接口的限流 如查询接口
 * 
 */
@Inherited
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface VisitCount {

	/**
	 * 设置资源名字，Spel表达式 示例值：#user.username 或#user.username+'-'+#user.loginname
	 *
	 * @return
	 */
	String resourceName();

	/**
	 * 限制时间段(秒)
	 *
	 * @return
	 */
	int duration();

	/**
	 * 最大访问经次数
	 *
	 * @return
	 */
	long count();

	/**
	 * 超过访问次数时的提示消息
	 */
	String message() default "超过访问次数，请稍后再试";
}
