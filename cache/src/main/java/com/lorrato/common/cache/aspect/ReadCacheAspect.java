/*
 * Wraps each method annotated with ReadCache in a read-through cache. The around advice reads the
 * annotation's settings, resolves the key (and, for hashes, the field) from the call arguments,
 * and looks the entry up through the CacheService held by CacheServiceFactory. On a hit it
 * rebuilds the return value from the stored string. On a miss it runs the method once, stores its
 * result as JSON and returns it. Failures on the cache side fall back to a direct call, while the
 * method's own exceptions propagate.
 */
package com.lorrato.common.cache.aspect;

import com.google.gson.reflect.TypeToken;
import com.lorrato.common.cache.CacheServiceFactory;
import com.lorrato.common.cache.annotation.CacheType;
import com.lorrato.common.cache.annotation.ReadCache;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.JsonUtils;
import com.lorrato.core.utils.StringUtils;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * The aspect is conditioned on a CacheServiceFactory bean being present, which the autowired field
 * below needs.
 */
@Aspect
@Component
@ConditionalOnBean(CacheServiceFactory.class)
public class ReadCacheAspect {
    private static final Logger logger = LoggerFactory.getLogger(ReadCacheAspect.class);

    @Autowired
    CacheServiceFactory cacheServiceFactory;
    @Pointcut("@annotation(com.lorrato.common.cache.annotation.ReadCache)")
    public void pointcut(){}

    /**
     * Logs at error level any throwable that leaves a ReadCache method, on top of whatever the
     * caller does with it.
     */
    @AfterThrowing(value = "@annotation(com.lorrato.common.cache.annotation.ReadCache)",
            throwing = "e")
    public void readAfterThrowing(JoinPoint joinPoint, Throwable e){
        if(logger.isErrorEnabled()) {
            logger.error("read cache error",e);
        }
    }


    /**
     * 读取缓存，未命中时执行目标方法并将结果写入缓存
     * @param joinPoint
     * @return
     * @throws Throwable
     */
    @Around(value = "pointcut()")
    public Object readAround(ProceedingJoinPoint joinPoint) throws Throwable {
        Object result = null;
        // 目标方法最多执行一次：proceeded 在调用前置位，targetError 记下它抛出的异常
        boolean proceeded = false;
        Throwable targetError = null;
        Object[] args  = joinPoint.getArgs();
        String methodName = joinPoint.getSignature().getName();
        // Settings are looked up on the target object's class by method name. When the annotation
        // omits them, expireSeconds is -1 and fieldName is an empty string.
        CacheType cacheType = (CacheType) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),methodName, ReadCache.class,"cacheType");
        String keyName = AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),methodName, ReadCache.class,"keyName").toString();
        String fieldName=AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),methodName, ReadCache.class,"fieldName").toString();
        int expireSeconds=(Integer) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),methodName, ReadCache.class,"expireSeconds");
        Class<?> listType = (Class<?>) AnnotationUtils.getMethodAnnotationValue(joinPoint.getTarget().getClass(),methodName, ReadCache.class,"listType");
		// The declared return type decides how a cached string is turned back into a value on a
		// hit. It is compared with equals, so only a return type of exactly List or String takes
		// the special branches; a method declared to return ArrayList falls through to
		// parseByClass.
		MethodSignature msig = (MethodSignature) joinPoint.getSignature();
		Class<?> valueType = msig.getReturnType();
		
        try {
            switch (cacheType) {
                case KeyValue: {
                    // The keyName template from the annotation is resolved against the call
                    // arguments to give the cache key.
                    String key = StringUtils.analysisDescription(keyName,args);
                    String value = cacheServiceFactory.getCacheService().get(key);
					if (value == null) {
                        try {
                            proceeded = true;
                            result = joinPoint.proceed(args);
                        } catch (Throwable e) {
                        	targetError = e;
                        	throw e;
                        }
                        String json = JsonUtils.toJsonString(result);
                        // With expireSeconds=60 the JSON is stored with a 60-second lifetime
                        // through setex. The default -1, or 0, stores it with set and sets no
                        // lifetime here.
                        if(expireSeconds>0) {
                            cacheServiceFactory.getCacheService().setex(key,expireSeconds,json);
                        } else {
                            cacheServiceFactory.getCacheService().set(key, json);
                        }
                    } else {
                       	if(valueType.equals(List.class))
                       	{
                        	// List element types are erased at run time, so listType supplies
                        	// them: a method returning List with listType=User.class is parsed as
                        	// a List<User>.
                        	result=JsonUtils.parseByType(value,TypeToken.getParameterized(List.class, listType).getType());
                        } else if(valueType.equals(String.class)) {
                            result = value;
                        } else {
                       		result = JsonUtils.parseByClass(value,valueType);
                        }
                    }
                }
                break;
                // Hash mode: the entry is a single field inside the hash stored at key.
                case KeyFieldValue: {
                    String key = StringUtils.analysisDescription(keyName,args);
                    String field = StringUtils.analysisDescription(fieldName,args);
                    String value = cacheServiceFactory.getCacheService().hget(key,field);
                    if (value == null) {
                        try {
                            proceeded = true;
                            result = joinPoint.proceed(args);
                        } catch (Exception e) {
                            targetError = e;
                            throw e;
                        }
                        String json = JsonUtils.toJsonString(result);
                        // The field is written first, and the lifetime is then set on the whole
                        // hash key. With expireSeconds>0, every miss restarts the countdown for
                        // all fields under that key.
                        cacheServiceFactory.getCacheService().hset(key,field,json);
                        if(expireSeconds>0) {
                            cacheServiceFactory.getCacheService().expire(key,expireSeconds);
                        }
                    } else {
                    	if(valueType.equals(List.class))
                       	{
                        	result=JsonUtils.parseByType(value,TypeToken.getParameterized(List.class, listType).getType());
                        } else if(valueType.equals(String.class)) {
                            result = value;
                        } else {
                       		result = JsonUtils.parseByClass(value,valueType);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The target method's own exception reaches the caller unchanged.
            if (e == targetError) {
                throw e;
            }
            // Any other Exception, from key resolution, cache access or JSON parsing, is logged.
            // The target method is then invoked directly, bypassing the cache, unless it has
            // already run: a failed cache write keeps the result it returned.
            logger.error(StringUtils.getStackTraceAsString(e));
            if (!proceeded) {
                result = joinPoint.proceed(args);
            }
        }
        return result;
    }

}
