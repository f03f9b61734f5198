/*
 * Decrypts chosen fields of an annotated method's return value after the method has run. The
 * around advice reads the field expressions from @DecryptResult on the target class's method with
 * the same name and proceeds with the original arguments. It then writes plaintext from
 * AESUtil.decryptHex, using the key held by EncryptParameterConfiguration, back into the result.
 * Exceptions from the method are logged by the after-throwing advice and still propagate to the
 * caller.
 */
package com.lorrato.common.db.aspect;

import com.lorrato.common.db.annotation.DecryptResult;
import com.lorrato.common.db.configuration.EncryptParameterConfiguration;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.ReflectionUtils;
import com.lorrato.core.utils.StringUtils;
import com.lorrato.core.utils.encrypt.AESUtil;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * 解密输出结果
 *
 */
@Aspect
@Component
@ConditionalOnBean(DataSource.class)
public class DecryptResultAspect {
	private static final Logger log = LoggerFactory.getLogger(DecryptResultAspect.class);

	@Autowired
	EncryptParameterConfiguration configuration;

	@Pointcut("@annotation(com.lorrato.common.db.annotation.DecryptResult)")
	public void pointcut() {
	}

	@AfterThrowing(value = "@annotation(com.lorrato.common.db.annotation.DecryptResult)", throwing = "e")
	public void decryptAfterThrowing(JoinPoint joinPoint, Throwable e) {
		if (log.isErrorEnabled()) {
			log.error("encrypt parameter", e);
		}
	}

	@Around("pointcut()")
	public Object decryptAround(ProceedingJoinPoint joinPoint) throws Throwable {
		// 获取拦截的方法名
		String methodName = joinPoint.getSignature().getName();
		// 获取需要解密的字段列表
		String[] decryptFieldsExpression = (String[]) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, DecryptResult.class, "decryptFieldsExpression");

		// 获得参数
		Object[] args = joinPoint.getArgs();

		// 执行
		Object result = joinPoint.proceed(args);

		// 对需要解密的字段解密
		for (String expression : decryptFieldsExpression) {

			// A null result is returned unchanged. Otherwise each expression is applied to every
			// element of a List, to a key of a Map, or to a field of any other object, and Integer
			// results such as row counts are skipped.
			if (null != result) {
				// 列表类型
				if (result instanceof List) {

					// List elements are read and written by reflection, so the expression must
					// name a field that exists on every element of the list.
					List resultList = (List) result;
					resultList.forEach(e -> {
						Object fieldValue = ReflectionUtils.getFieldValue(e, expression);
						String clearText = getDecryptValue(fieldValue);
						ReflectionUtils.setFieldValue(e, expression, clearText);
					});
				}
				// int类型
				else if (result instanceof Integer) {
					continue;
				}
				// map类型
				else if (result instanceof Map) {

					// For a Map the expression is used as a key: if the key is absent,
					// getDecryptValue receives null and the key is then put into the map with an
					// empty string.
					Object fieldValue = ((Map) result).get(expression);
					String clearText = getDecryptValue(fieldValue);

					((Map) result).put(expression, clearText);
				} else {

					Object fieldValue = ReflectionUtils.getFieldValue(result, expression);
					String clearText = getDecryptValue(fieldValue);

					// 原属性值设置为明文
					ReflectionUtils.setFieldValue(result, expression, clearText);
				}

			}
		}

		return result;
	}

	/**
	 * Returns an empty string rather than null for null or blank input, so fields with no
	 * ciphertext end up as "" after decryption. Non-String values are decrypted from their
	 * toString() form.
	 */
	private String getDecryptValue(Object fieldValue) {
		String clearText = "";
		if (fieldValue != null && StringUtils.isNotBlank(fieldValue.toString())) {
			String cipherText = fieldValue.toString();
			clearText = AESUtil.decryptHex(cipherText, configuration.getAesKey());
		}
		return clearText;
	}

}
