/*
 * Wraps each method annotated with BuriedPoint and publishes one access-log event per call to the
 * message queue. Before the call, assemblyAccessLogDTO copies request, app-client header and
 * current-user data into a fresh AccessLogDTO. After it, the finally block adds the annotation's
 * business codes, the resolved description, an outcome flag, error text and timestamps, then sends
 * the DTO to topic log with tag buriedPoint. Exceptions raised while collecting or sending are
 * logged, not rethrown. The aspect is registered only when MQProducerFactory and BuriedTokenUtils
 * beans exist, and it injects the qualified beans buriedMqProducerFactory and buriedTokenUtils.
 */
package com.lorrato.common.utility.buried;

import com.lorrato.common.mq.MQProducerFactory;
import com.lorrato.common.utility.dto.AccessLogDTO;
import com.lorrato.common.utility.enums.BuriedMqTopic;
import com.lorrato.common.utility.enums.BusinessSubtypeEnum;
import com.lorrato.common.utility.enums.BusinessTypeEnum;
import com.lorrato.common.utility.utils.BuriedTokenUtils;
import com.lorrato.core.enums.DeletedEnum;
import com.lorrato.core.utils.AnnotationUtils;
import com.lorrato.core.utils.DateUtils;
import com.lorrato.core.utils.DeviceUtils;
import com.lorrato.core.utils.RequestUtils;
import com.lorrato.core.utils.StringUtils;
import com.lorrato.core.view.vo.UserCacheVO;

import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 定义埋点Aspect
 */
@Aspect
@Component
@ConditionalOnBean({MQProducerFactory.class,BuriedTokenUtils.class})
public class BuriedPointAspect  {
	
    private static final Logger log = LoggerFactory.getLogger(BuriedPointAspect.class);

	@Autowired
	@Qualifier("buriedMqProducerFactory")
	private MQProducerFactory buriedMqProducerFactory;

	@Autowired
	@Qualifier("buriedTokenUtils")
	private BuriedTokenUtils buriedTokenUtils;
	
	// Application name written into each event; a blank value leaves serviceName unset on the DTO.
	@Value("${spring.application.name}")
    private String serviceName;

	@Pointcut("@annotation(com.lorrato.common.utility.buried.BuriedPoint)")
	public void pointcut() {
	}


	// Logs at error level each throwable leaving an annotated method, in addition to the around
	// advice's own log; it neither swallows nor replaces the throwable.
	@AfterThrowing(value = "@annotation(com.lorrato.common.utility.buried.BuriedPoint)", throwing = "e")
	public void buriedPointAfterThrowing(JoinPoint joinPoint, Throwable e) {
        if (log.isErrorEnabled()) {
            log.error("number of retries exceeded limit error", e);
        }
	}

	@Around("pointcut()")
	public Object buriedPointAround(ProceedingJoinPoint joinPoint) throws Throwable {
        
        BusinessTypeEnum businessType = null;
        BusinessSubtypeEnum businessSubtype = null;
        String description = "";
		try{
			// The annotation is read from the called method itself, so an overload of the same name
			// cannot supply it. Any failure is just logged and leaves type or subtype null, which
			// later suppresses the event but not the call.
			BuriedPoint buriedPoint = AnnotationUtils.findAnnotation(AopUtils.getMostSpecificMethod(((MethodSignature) joinPoint.getSignature()).getMethod(), joinPoint.getTarget().getClass()), BuriedPoint.class);
			businessType = buriedPoint.businessType();
			businessSubtype = buriedPoint.businessSubtype();
	        description = buriedPoint.description();
		}catch (Exception e) {
			log.error("get annoation properties errorMsg = {},{}", e.getMessage(), e);
		}
		
        Object result = null;
        Object[] args = joinPoint.getArgs();

        log.debug("start args = {}", args);
        // 1 marks success and is set to 0 only when proceed throws an Exception; an Error is not
        // caught here, so its event still carries 1 and no error message.
        short accessResult =1;
        String errorMessage =null;
        
		// One DTO per call, shared by the pre-call request capture and the post-call publishing,
		// so fields set before proceed are kept in the sent event.
		AccessLogDTO accessLogDTO = new AccessLogDTO();
        try {
        	// 埋点的错误不影响实际业务逻辑: if request data cannot be read (no bound request, or
        	// the user lookup fails), the failure is logged, the method still runs and the event
        	// goes out without that data.
        	try {
        		assemblyAccessLogDTO(accessLogDTO);
        	} catch (Exception e) {
        		log.error("assembly access log errorMsg = {},{}", e.getMessage(), e);
        	}
        	// Passes the captured args array through unchanged; the same array is later used to
        	// resolve ${} placeholders in the description.
        	result = joinPoint.proceed(args);  
        } catch (Exception e) {
        	errorMessage = e.getMessage();
        	accessResult=0;
        	log.error("buriedPoint method throw unknow exception errorMsg = {} {}", errorMessage ,e);
            // The finally block publishes the failure event first, then the method's own exception
            // reaches the caller.
            throw e;
        } finally {
            // 埋点的错误不影响实际业务逻辑,所以这里捕获全部异常
        	try {
	        	// 获取参数化数据
	        	if(businessType != null && businessSubtype != null){
	        		// One timestamp serves both ctime and mtime, so a new event has them equal.
	        		Date current = DateUtils.getNow();
	        		accessLogDTO.setBusinessType(businessType.getValue());
	        		accessLogDTO.setBusinessSubtype(businessSubtype.getValue());
	        		
	            	if(StringUtils.isNoneBlank(serviceName)){
	            		accessLogDTO.setServiceName(serviceName);
	            	}
	            	// 解析获取描述信息
	            	if(StringUtils.isNoneBlank(description)){
	            		// analysisDescription fills the ${} parts from args; the result is then
	            		// cut to 500 characters.
	            		description = StringUtils.analysisDescription(description, args);
	            		accessLogDTO.setDescription(maxlengthString(description, 500));
	            	}
	            	accessLogDTO.setAccessResult(accessResult);
	            	// On success errorMessage is null and maxlengthString returns it unchanged, so
	            	// the field stays null.
	            	accessLogDTO.setErrorMessage(maxlengthString(errorMessage, 1000));
	            	
	            	accessLogDTO.setCtime(current);
	            	accessLogDTO.setMtime(current);
	            	accessLogDTO.setVersion(1);
	            	accessLogDTO.setDeleted(DeletedEnum.NO.getValue());
	            	
	            	// A new random UUID is the message key of each event.
	            	buriedMqProducerFactory.getProducerService().produce(BuriedMqTopic.TOPIC_LOG,UUID.randomUUID().toString(),BuriedMqTopic.TAG_BURIED_POINT, accessLogDTO);
	        	}else {
	        		// Reached when the annotation could not be read; the method's result is still
	        		// returned.
	        		log.error("buriedPoint basic properties is null will return!");
				}
            } catch (Exception e) {
            	log.error("process buried point error errorMsg = {},{}", e.getMessage(), e);
            }
        }
        log.debug("end result = {}", result);
        return result;
    }
	
	
	// Reads the request bound to the current thread, so it runs on that thread before proceed;
	// when getRequest returns null the DTO is left untouched.
	private void assemblyAccessLogDTO(AccessLogDTO accessLogDTO){
		// currentRequestAttributes throws IllegalStateException when the thread has no bound
		// request; the caller logs it and the event carries no request data.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
		HttpServletRequest request = attributes.getRequest();
		if(request != null){
			
			// appId is taken from the request and later decides which user getCurrentUser looks
			// up.
			long appId = buriedTokenUtils.getAppId(request);
			String platform = RequestUtils.getHeader(request,"application-name");
			String ip = RequestUtils.getRealIp(request);
			String url = RequestUtils.getURI(request);
			String userAgent = RequestUtils.getHeader(request,"User-Agent");
			String referer = RequestUtils.getHeader(request,"Referer");
			
			accessLogDTO.setAppId(appId);
			accessLogDTO.setPlatform(platform);
			accessLogDTO.setIp(ip);
			accessLogDTO.setUrl(url);
			// User-Agent is the only header here that is length-limited, to 1023 characters.
			accessLogDTO.setUserAgent(maxlengthString(userAgent, 1023));
			accessLogDTO.setReferer(referer);
			
			
			// For app clients the platform from the application-name header is replaced by
			// x-platform, even when that header is absent, and the device headers are copied
			// one-to-one.
			if(DeviceUtils.isAppClient(request)){
				String appKey = RequestUtils.getHeader(request,"x-app-key");
				platform = RequestUtils.getHeader(request,"x-platform");
				String osVer = RequestUtils.getHeader(request,"x-os-ver");
				String verCode = RequestUtils.getHeader(request,"x-ver-code");
				String deviceId = RequestUtils.getHeader(request,"x-device-id");
				String imei = RequestUtils.getHeader(request,"x-imei");
				String channel = RequestUtils.getHeader(request,"x-channel");
				String networkType = RequestUtils.getHeader(request,"x-network-type");
				String screen = RequestUtils.getHeader(request,"x-screen");
				String brand = RequestUtils.getHeader(request,"x-brand");
				String model = RequestUtils.getHeader(request,"x-model");
				
				accessLogDTO.setAppKey(appKey);
				accessLogDTO.setPlatform(platform);
				accessLogDTO.setPlatformVersion(osVer);
				accessLogDTO.setVersionCode(verCode);
				accessLogDTO.setDeviceFinger(deviceId);
				accessLogDTO.setImei(imei);
				accessLogDTO.setChannel(channel);
				accessLogDTO.setNetwork(networkType);
				accessLogDTO.setScreen(screen);
				accessLogDTO.setBrand(brand);
				accessLogDTO.setModel(model);
			}
			
			// 设置用户信息
			UserCacheVO userCacheVO = buriedTokenUtils.getCurrentUser(appId); 	
			// A null user leaves userId, orgId, telephone, creater and updater unset; otherwise
			// the user id is recorded as both creater and updater.
			if(userCacheVO != null){
				accessLogDTO.setUserId(userCacheVO.getUserId());
				accessLogDTO.setOrgId(userCacheVO.getOrgId());
				accessLogDTO.setTelephone(userCacheVO.getTelephone());
				
				accessLogDTO.setCreater(userCacheVO.getUserId());
				accessLogDTO.setUpdater(userCacheVO.getUserId());
			}
		}
	}
	
	
	/**
	 * 控制字串长度
	 * @param original
	 * @param length
	 * @return
	 */
	private String maxlengthString(String original, int length){
		// Truncates only non-blank strings longer than length: a 1200-character message with
		// length 1000 keeps its first 1000 characters, while null, blank or shorter input is
		// returned as is.
		if(StringUtils.isNotBlank(original) && original.length() > length){
			return original.substring(0,length);
		}
		return original;
	}
	
	
	
	
}
