package com.lorrato.common.utility.buried;

import com.lorrato.common.utility.enums.BusinessSubtypeEnum;
import com.lorrato.common.utility.enums.BusinessTypeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义埋点注解
 */
@Inherited
@Target(value = { ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface BuriedPoint {
	
	/**
	 * 一级业务分类
	 * @return
	 */
	public BusinessTypeEnum businessType();
	
	/**
	 * 二级业务类别
	 * @return
	 */
	public BusinessSubtypeEnum businessSubtype();

	/**
	 * 业务描述 通过${}获取参数
	 * @return
	 */
	public String description() default "";


}
