/*
 * Guards each @TryLockMulti method with one Redisson multi-lock built from several resource keys,
 * so the method runs only while all keys are held at once. The around advice reads the
 * annotation's parallel arrays and checks that they are non-empty and of equal length. It then
 * resolves each resourceName against the call's arguments into a lock key and combines the
 * resulting locks with getMultiLock. Failure to acquire within the wait time throws a
 * BaseServiceException with the annotation's message; otherwise the method runs and the multi-lock
 * is unlocked in the finally block.
 */
package com.lorrato.common.lock.aspect;

import com.lorrato.common.lock.annotation.TryLockMulti;
import com.lorrato.core.exception.BaseServiceException;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * 
 * 多个排它锁的切面类
 * 多个排他锁时使用redisson multi lock
 *
 */
@Aspect
@Component
@ConditionalOnBean(RedissonClient.class)
public class TryLockMultiAspect {

	private static final Logger log = LoggerFactory.getLogger(TryLockMultiAspect.class);

	/**
	 * redisson连接对象
	 */
	@Autowired
	private RedissonClient redissonClient;

	@Pointcut("@annotation(com.lorrato.common.lock.annotation.TryLockMulti)")
	public void pointcut() {
	}

	@AfterThrowing(value = "@annotation(com.lorrato.common.lock.annotation.TryLockMulti)", throwing = "e")
	public void tryLockAfterThrowing(JoinPoint joinPoint, Throwable e) {
		if (log.isErrorEnabled()) {
			log.error("visit count error", e);
		}
	}

	@Around("pointcut()")
	public Object tryLockMultiAround(ProceedingJoinPoint joinPoint) throws Throwable {
		String methodName = joinPoint.getSignature().getName();
		// The array attributes are cast directly, relying on the lookup returning the annotation's
		// own String[] and int[] values.
		String[] resourceNameArray = (String[]) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, TryLockMulti.class, "resourceName");
		int[] expireSecondsArray = (int[]) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, TryLockMulti.class, "expireSeconds");
		int[] waitSecondsArray = (int[]) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),
				methodName, TryLockMulti.class, "waitSeconds");
		String message = AnnotationUtils
				.getMethodAnnotationValue(joinPoint.getTarget().getClass(), methodName, TryLockMulti.class, "message")
				.toString();
		if (resourceNameArray.length == 0) {
			throw new IllegalArgumentException("资源列表不能为空！");
		}
		// All three arrays must line up one entry per resource, e.g. two resources need two wait
		// times and two expire times, or the call fails before any lock is taken.
		if (resourceNameArray.length != expireSecondsArray.length
				|| resourceNameArray.length != waitSecondsArray.length) {
			throw new IllegalArgumentException("超时时间数量与资源数量不一致！");
		}

		Object result = null;
		Object[] args = joinPoint.getArgs();
		// Declared outside the try so the resolved keys can be logged again when the locks are
		// released.
		String[] resourceArray = new String[resourceNameArray.length];
		// 定义redisson multi locks锁
		RLock mrl = null;
		boolean isLocked = false;
		// 同步执行方法
		try {
			// 需要获取的排它锁列表
			List<RLock> locks = new ArrayList<>();
			for (int i = 0; i < resourceNameArray.length; i++) {
				String resourceName = resourceNameArray[i];
				String resource = StringUtils.analysisDescription(resourceName, args);
				resourceArray[i] = resource;
				// One RLock per resolved key, in annotation order; the multi-lock acquires them
				// together as a single unit.
				RLock rlock = redissonClient.getLock(resource);
				locks.add(rlock);
			}
			log.debug("加锁,resourceName=" + Arrays.toString(resourceArray));
			mrl = redissonClient.getMultiLock(locks.toArray(new RLock[0]));
			// Only the first entry of the wait and expire arrays is passed, so those two values
			// govern the whole multi-lock; e.g. waitSeconds {3, 10} waits at most 3 seconds for
			// all keys.
			if (!mrl.tryLock(waitSecondsArray[0], expireSecondsArray[0], TimeUnit.SECONDS)) {
				log.debug("资源resourceName=" + Arrays.toString(resourceArray) + "已被加锁，加锁失败");
				throw new BaseServiceException(2001, message);
			}
			// Set only after tryLock succeeds, so the finally block unlocks just when this call
			// holds the locks; an exception while resolving keys or building locks leaves it
			// false.
			isLocked = true;

			result = joinPoint.proceed(args);
		} catch (Exception ex) {
			// Rethrows unchanged so the caller sees the original exception once the finally block
			// has run.
			throw ex;
		} finally {
			// 仅在成功加锁后解锁
			if (mrl != null && isLocked) {
				log.debug("释放锁,resourceName=" + Arrays.toString(resourceArray));
				mrl.unlock();
			}
		}

		return result;
	}
}
