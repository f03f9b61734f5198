/*
 * Evicts a cache entry after each successful call to a method annotated with RemoveCache. The
 * around advice runs the method first. It then resolves the key and field from the arguments and
 * the returned value, and deletes either the whole key or one hash field through the CacheService
 * held by CacheServiceFactory. An exception from the method propagates and nothing is evicted. A
 * failure while deleting is only logged, and the method's result is still returned.
 */
package com.lorrato.common.cache.aspect;

import com.lorrato.common.cache.CacheServiceFactory;
import com.lorrato.common.cache.annotation.CacheType;
import com.lorrato.common.cache.annotation.RemoveCache;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.StringUtils;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

@Aspect
@Component
@ConditionalOnClass(CacheServiceFactory.class)
public class RemoveCacheAspect {

    private static final Logger logger = LoggerFactory.getLogger(RemoveCacheAspect.class);
    @Autowired
    CacheServiceFactory cacheServiceFactory;

    @Pointcut("@annotation(com.lorrato.common.cache.annotation.RemoveCache)")
    public void pointcut() { }

    @AfterThrowing(value = "@annotation(com.lorrato.common.cache.annotation.RemoveCache)",
            throwing = "e")
    public void removeAfterThrowing(JoinPoint joinPoint, Throwable e) {
        if (logger.isErrorEnabled()) {
            logger.error("remove cache error", e);
        }
    }

    @Around(value = "pointcut()")
    public Object removeAround(ProceedingJoinPoint joinPoint) throws Throwable {
        Object result = null;
        Object[] args = joinPoint.getArgs();
        try {
            result = joinPoint.proceed(args);
        } catch (Exception e) {
            throw e;
        }
        String methodName = joinPoint.getSignature().getName();
        CacheType cacheType = (CacheType) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(), methodName, RemoveCache.class, "cacheType");
        String keyName = AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(), methodName, RemoveCache.class, "keyName").toString();
        String fieldName=AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),methodName, RemoveCache.class,"fieldName").toString();

        // The result is passed as well, so the templates can draw on what the method returned.
        // This runs outside the try below, so a resolution failure reaches the caller after the
        // method has already completed.
        String key = StringUtils.analysisDescription(keyName, args, result);
        String field = StringUtils.analysisDescription(fieldName, args, result);

        try {
            switch (cacheType) {
                case KeyValue: {
                    cacheServiceFactory.getCacheService().del(key);
                }
                break;
                case KeyFieldValue: {
                    // Only the named field is removed; the other fields of the hash stay.
                    cacheServiceFactory.getCacheService().hdel(key,field);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error(StringUtils.getStackTraceAsString(e));
        }
        return result;
    }

}
