/*
 * Limits how often methods annotated with VisitCount may be called within a time window, using a
 * Redis counter obtained through the RedissonClient. The around advice reads the limit settings
 * from the annotation, builds a counter key from the call's arguments, increments that counter,
 * and starts its expiry on the first increment only. Calls beyond the limit end with a service
 * exception; the others run the target method. The after-throwing advice logs errors raised
 * through annotated methods.
 */
package com.lorrato.common.lock.aspect;

import com.lorrato.common.lock.annotation.VisitCount;
import com.lorrato.core.exception.BaseServiceException;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.StringUtils;

import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 基于redis的接口访问次数计数切面类
 * 
 */
@Aspect
@Component
@ConditionalOnBean(RedissonClient.class)
@Order(1)
public class VisitCountAspect {

	private static final Logger log = LoggerFactory.getLogger(VisitCountAspect.class);

	/**
	 * redisson连接对象
	 */
	@Autowired
	private RedissonClient redissonClient;

	/**
	 * Matches every method carrying the VisitCount annotation; the around advice binds to it by
	 * name.
	 */
	@Pointcut("@annotation(com.lorrato.common.lock.annotation.VisitCount)")
	public void pointcut() {
	}

	@AfterThrowing(value = "@annotation(com.lorrato.common.lock.annotation.VisitCount)", throwing = "e")
	public void visitCountAfterThrowing(JoinPoint joinPoint, Throwable e) {
		if (log.isErrorEnabled()) {
			log.error("visit count error", e);
		}
	}

	/**
	 * With Order(1) this advice wraps the lock aspects, which carry no order. On a method with
	 * both annotations, over-limit calls are rejected before any lock is taken.
	 */
	@Around("pointcut()")
	public Object visitCountAround(ProceedingJoinPoint joinPoint) throws Throwable {
		String methodName = joinPoint.getSignature().getName();
		// Annotation attributes are looked up on the target's class by method name, and each
		// attribute value is turned into a string before parsing.
		String resourceName = AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(), methodName,
				VisitCount.class, "resourceName").toString();
		int duration = Integer.parseInt(AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, VisitCount.class, "duration").toString());
		long count = Long.parseLong(AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, VisitCount.class, "count").toString());
		String message = AnnotationUtils
				.getMethodAnnotationValue(joinPoint.getTarget().getClass(), methodName, VisitCount.class, "message")
				.toString();
		Object[] args = joinPoint.getArgs();
		// The counter key comes from resourceName combined with the call arguments, so differing
		// arguments can map to separate counters.
		String resource = StringUtils.analysisDescription(resourceName, args);

		log.debug("开始访问计数,resourceName={}进入加锁切面", resource);

		// 用于记录访问次数
		RAtomicLong ral = redissonClient.getAtomicLong(resource);
		// 累计访问次数
		Long currentCount = ral.incrementAndGet();

		// 初始次数
		if (currentCount == 1) {
			// 初始设置过期时间
			if (!ral.expire(duration, TimeUnit.SECONDS)) {
				// 如果设置不成功，则删除该key
				log.error(resource + " expire return false " + resource + " will delete");
				// Deleting the key makes the next call see 1 again and retry setting the expiry.
				ral.delete();
			}
		}

		// 是超过规定时间内的访问最大次数
		if (currentCount > count) {
			// With count 3, calls one to three pass and the fourth sees 4 and is rejected;
			// rejected calls still increment, until the key expires.
			log.info("访问计数超过次数，resourceName={},允许访问次数={},当前累积访问次数={}", resource, count, currentCount);
			// Rate-limit error code 1001, distinct from the lock-busy code 2001.
			throw new BaseServiceException(1001, message);
		}

		// The target runs with the same argument array that was used to build the key.
		return joinPoint.proceed(args);
	}
}
