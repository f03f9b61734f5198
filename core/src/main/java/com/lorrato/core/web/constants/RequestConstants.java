/*
 * Header names kept as shared constants: the login token header and the application ID header.
 */
package com.lorrato.core.web.constants;

/**
 * 请求头、请求参数名称
 */
public class RequestConstants {

    public static final String HEADER_NAME_TOKEN = "token";

    public static final String HEADER_APPLICATION_ID = "application-id";
}
