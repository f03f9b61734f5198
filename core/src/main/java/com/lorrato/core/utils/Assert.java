package com.lorrato.core.utils;

/**
 * Spring 的 Assert：不满足时抛出 IllegalArgumentException
 */
public abstract class Assert extends org.springframework.util.Assert {
}
