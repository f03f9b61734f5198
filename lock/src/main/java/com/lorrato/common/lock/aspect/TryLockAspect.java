/*
 * Wraps each @TryLock method in a lock named by the annotation's resourceName, resolved against
 * the call's arguments. The around advice reads the annotation values and builds a
 * SyncLockServiceImpl over the shared RedissonClient. It asks that service to lock within
 * waitSeconds and hold for expireSeconds, runs the method only if that succeeds, and releases the
 * lock afterwards. A failed acquisition ends the call with a BaseServiceException carrying the
 * annotation's message, and the after-throwing advice logs exceptions thrown by annotated methods.
 */
package com.lorrato.common.lock.aspect;

import com.lorrato.common.lock.annotation.TryLock;
import com.lorrato.common.lock.service.LockService;
import com.lorrato.common.lock.service.SyncLockServiceImpl;
import com.lorrato.core.exception.BaseServiceException;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.StringUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * 
 * 排它锁的切面类
 *
 */
@Aspect
@Component
@ConditionalOnBean(RedissonClient.class)
public class TryLockAspect {

	private static final Logger log = LoggerFactory.getLogger(TryLockAspect.class);

	/**
	 * redisson连接对象
	 */
	@Autowired
	private RedissonClient redissonClient;

	@Pointcut("@annotation(com.lorrato.common.lock.annotation.TryLock)")
	public void pointcut() {
	}

	@AfterThrowing(value = "@annotation(com.lorrato.common.lock.annotation.TryLock)", throwing = "e")
	public void tryLockAfterThrowing(JoinPoint joinPoint, Throwable e) {
		if (log.isErrorEnabled()) {
			log.error("visit count error", e);
		}
	}

	@Around("pointcut()")
	public Object tryLockAround(ProceedingJoinPoint joinPoint) throws Throwable {

		String methodName = joinPoint.getSignature().getName();
		// Annotation values are looked up by method name on the target's runtime class; the int
		// attributes come back as objects and are parsed from their string form.
		String resourceName = AnnotationUtils
				.getMethodAnnotationValue(joinPoint.getTarget().getClass(), methodName, TryLock.class, "resourceName")
				.toString();
		int expireSeconds = Integer.parseInt(AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, TryLock.class, "expireSeconds").toString());
		int waitSeconds = Integer.parseInt(AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, TryLock.class, "waitSeconds").toString());
		String message = AnnotationUtils
				.getMethodAnnotationValue(joinPoint.getTarget().getClass(), methodName, TryLock.class, "message")
				.toString();
		Object result = null;
		Object[] args = joinPoint.getArgs();
		// Builds the concrete lock key from the resourceName expression and the call's arguments;
		// the same key is used for both locking and releasing.
		String resource = StringUtils.analysisDescription(resourceName, args);
		log.debug("加锁,resourceName={}进入加锁切面", resource);

		// 实例化同步锁服务接口 LockService
		LockService lockService = new SyncLockServiceImpl(resource, redissonClient);
		// Set to true only when acquisition fails, which tells the finally block not to release a
		// lock this call never held.
		boolean isLocking = false;
		// 目标方法执行
		try {

			// 加锁
			if (!lockService.lock(waitSeconds, expireSeconds)) {
				// 获取排它锁失败
				isLocking = true;
				throw new BaseServiceException(2001, message);
			}

			result = joinPoint.proceed(args);

		} catch (Exception ex) {
			// Rethrown unchanged; the finally block below still releases the lock when the target
			// method fails.
			throw ex;

		} finally {
			// 不是因为获取不到锁才释放锁
			if (!isLocking) {
				// 解锁
				lockService.releaseLock();
				log.debug("释放锁,resourceName={}", resource);
			}
		}

		return result;
	}

}
