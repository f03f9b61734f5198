package com.lorrato.core.utils;

/**
 * Spring 的 CollectionUtils：isEmpty 对 null 和空集合都为 true
 */
public abstract class ListUtils extends org.springframework.util.CollectionUtils {
}
