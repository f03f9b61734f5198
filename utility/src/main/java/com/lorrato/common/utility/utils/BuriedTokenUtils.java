/*
 * Reads the caller's token, client type and application id from the current HTTP request, checking
 * the header first and the request parameter second. Token and client type form a cache key, and
 * the cached JSON for that key is parsed into a UserCacheVO. getToken and getClientType read the
 * request bound to the current thread through RequestContextHolder, while getAppId takes the
 * request as an argument. A missing cache entry or JSON that fails to parse gives null rather than
 * an exception.
 */
package com.lorrato.common.utility.utils;

import com.lorrato.common.cache.CacheServiceFactory;
import com.lorrato.core.exception.BaseServiceException;
import com.lorrato.core.message.ErrorMessage;
import com.lorrato.core.utils.JsonUtils;
import com.lorrato.core.view.vo.UserCacheVO;
import com.lorrato.core.web.constants.RequestConstants;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service(value = "buriedTokenUtils")
public class BuriedTokenUtils {
    private static final Logger log = LoggerFactory.getLogger(BuriedTokenUtils.class);

    @Autowired
    private CacheServiceFactory cacheServiceFactory;

    /**
     * Filled with client type, then token: client type "ios" and token "abc" give "token_ios_abc".
     */
    public static final String TOKEN = "token_%s_%s";

    /**
     * 获取当前登录token
     */
    public String getToken() {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes()).getRequest();
        String token = request.getHeader(RequestConstants.HEADER_NAME_TOKEN);
        // The header wins and the parameter of the same name is only a fallback, so the result is
        // null or empty when neither is set.
        if (StringUtils.isEmpty(token)) {
            token = request.getParameter(RequestConstants.HEADER_NAME_TOKEN);
            if (StringUtils.isEmpty(token)) {
                StringUtils.lowerCase(request.getContentType());
            }
        }
        return token;
    }

    /**
     * 获取当前登录客户端标识
     */
    public String getClientType() {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes()).getRequest();
        String clientType = request.getHeader("client-type");
        if (StringUtils.isBlank(clientType)) {
            clientType = request.getParameter("client-type");
        }
        // Blank covers null, empty and whitespace-only values, so a missing client type stops with
        // error E10 instead of producing a key without it.
        if (StringUtils.isBlank(clientType)) {
            throw new BaseServiceException(ErrorMessage.E10);
        }
        return clientType;
    }

    /**
     * 获取当前登录用户
     */
    public UserCacheVO getCurrentUser() {
        String token = getToken();
        String clientType = getClientType();
        log.info("userCacheVO token = {} clientType = {}", token, clientType);
        String key = String.format(TOKEN, clientType, token);
        String json = cacheServiceFactory.getCacheService().get(key);
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        UserCacheVO vo = null;
        try {
            vo = JsonUtils.parseByClass(json, UserCacheVO.class);
        } catch (Exception e) {
            log.error("userCacheVo errorMsg = {},{}", e.getMessage(), e);
        }
        return vo;
    }

    /**
     * 获取当前登录用户
     */
    public UserCacheVO getCurrentUser(long appId) {
        String key = "";
        String token = getToken();
        // App id 2 uses the shorter "token_<token>" key and never calls getClientType, so those
        // requests need no client-type and cannot hit E10; any other id builds the same key as
        // getCurrentUser().
        if (appId == 2) {
            key = String.format("token_%s", token);
        } else {
            String clientType = getClientType();
            log.info("clientType = {}", clientType);
            key = String.format(TOKEN, clientType, token);
        }
        log.info("userCacheVO token = {} ", token);
        String json = cacheServiceFactory.getCacheService().get(key);
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        UserCacheVO vo = null;
        try {
            vo = JsonUtils.parseByClass(json, UserCacheVO.class);
        } catch (Exception e) {
            log.error("userCacheVo errorMsg = {},{}", e.getMessage(), e);
        }
        return vo;
    }

    /**
     * 获取当前应用id
     */
    public Long getAppId(HttpServletRequest request) {
        String appId = request.getHeader(RequestConstants.HEADER_APPLICATION_ID);
        if (StringUtils.isEmpty(appId)) {
            appId = request.getParameter(RequestConstants.HEADER_APPLICATION_ID);
        }
        Long appIdLong;
        try {
            // A missing or non-numeric id makes Long.valueOf throw NumberFormatException, which is
            // caught and logged, so the result falls back to 1; for example "abc", or no header
            // and no parameter, both give 1.
            appIdLong = Long.valueOf(appId);
        } catch (Exception ex) {
            log.error("appId errorMsg = {},{}", ex.getMessage(), ex);
            appIdLong = 1L;
        }
        return appIdLong;
    }

}
