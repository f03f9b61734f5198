/*
 * Field-only marker annotation, retained at runtime so reflection can detect it on a field.
 */
package com.lorrato.common.mongodb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
*
* 1. 不是属性字段
* @ClassName: NotColumn.java 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NotColumn {
	/**
	 * Optional note that may be overridden for each field.
	 */
	String text() default "不是属性字段";// 解释信息
}
