/*
 * isNotBlank treats a header of only spaces like a missing one, so such requests do not count as
 * app requests.
 */
package com.lorrato.core.utils;

import javax.servlet.http.HttpServletRequest;

public class DeviceUtils {

    /**
     * App 客户端的请求带有非空的 x-app-key 请求头
     */
    public static boolean isAppClient(HttpServletRequest request) {
        return StringUtils.isNotBlank(request.getHeader("x-app-key"));
    }
}
