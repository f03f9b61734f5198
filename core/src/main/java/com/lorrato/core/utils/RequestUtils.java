/*
 * Thin helpers that read a header, the request URI and the client address from a servlet request.
 */
package com.lorrato.core.utils;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

    public static String getHeader(HttpServletRequest request, String name) {
        return request.getHeader(name);
    }

    /**
     * 客户端真实IP：X-Forwarded-For 的第一项，其次 X-Real-IP，最后是连接的远端地址
     */
    public static String getRealIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(ip)) {
            // For a value such as "client, proxy1", the first entry is taken and trimmed, giving
            // client.
            return ip.split(",")[0].trim();
        }
        ip = request.getHeader("X-Real-IP");
        // A missing or blank X-Real-IP falls back to the remote address of the connection.
        return StringUtils.isNotBlank(ip) ? ip : request.getRemoteAddr();
    }

    public static String getURI(HttpServletRequest request) {
        return request.getRequestURI();
    }
}
