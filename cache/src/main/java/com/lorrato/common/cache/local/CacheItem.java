/*
 * Plain mutable bean with no checks: the setters accept any value, including a null key, and
 * nothing here compares the expiry with the clock.
 */
package com.lorrato.common.cache.local;

/**
 * LocalCache 的一项；expireTime 为过期时刻（毫秒），null 表示不过期
 */
public class CacheItem {

    private String key;

    private Object value;

    private Long expireTime;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }
}
