/*
 * Encrypts chosen argument values before an annotated method runs, so the method receives
 * ciphertext instead of plaintext. The around advice looks up the @EncryptParameter expressions by
 * method name on the target class. It resolves each expression against the argument array with
 * ObjectUtils, replaces the value with the output of AESUtil.encryptHex under the configured key,
 * and only then proceeds with that same array.
 */
package com.lorrato.common.db.aspect;

import com.lorrato.common.db.annotation.EncryptParameter;
import com.lorrato.common.db.configuration.EncryptParameterConfiguration;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.ObjectUtils;
import com.lorrato.core.utils.StringUtils;
import com.lorrato.core.utils.encrypt.AESUtil;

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
 * 加密输入参数
 *
 */
@Aspect
@Component
@ConditionalOnBean(DataSource.class)
public class EncryptParameterAspect {
	private static final Logger log = LoggerFactory.getLogger(EncryptParameterAspect.class);

	@Autowired
	EncryptParameterConfiguration configuration;

	@Pointcut("@annotation(com.lorrato.common.db.annotation.EncryptParameter)")
	public void pointcut() {
	}

	@AfterThrowing(value = "@annotation(com.lorrato.common.db.annotation.EncryptParameter)", throwing = "e")
	public void encryptAfterThrowing(JoinPoint joinPoint, Throwable e) {
		if (log.isErrorEnabled()) {
			log.error("encrypt parameter", e);
		}
	}

	@Around("pointcut()")
	public Object encryptAround(ProceedingJoinPoint joinPoint) throws Throwable {
		// 获取拦截的方法名
		String methodName = joinPoint.getSignature().getName();
		// 获取需要加密的字段列表
		String[] encryptFieldsExpression = (String[]) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, EncryptParameter.class, "encryptFieldsExpression");

		// 获得参数
		Object[] args = joinPoint.getArgs();

		// Expressions are handled in declaration order, and replaceAnalysisObject receives the
		// same args array that is later passed to proceed, so each replacement must finish before
		// the call.
		for (String expression : encryptFieldsExpression) {
			// 属性（name、account等）映射参数，返回值为对象
			Object fieldValue = ObjectUtils.getAnalysisObject(expression, args);
			// 密文
			String cipherText = null;
			// A null or blank value gets no encryption and is replaced with null; for example, an
			// empty string argument becomes null.
			if (fieldValue != null && StringUtils.isNotBlank(fieldValue.toString())) {
				cipherText = AESUtil.encryptHex(fieldValue.toString(), configuration.getAesKey());
			}
			// 原属性值设置为密文
			ObjectUtils.replaceAnalysisObject(expression, args, cipherText);
			log.debug("{}加密后密文是{}", expression, cipherText);
		}
		// 执行
		return joinPoint.proceed(args);
	}

}
