package com.lorrato.common.cache.local;

import com.lorrato.core.utils.DateUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCache {
    public Map<String,CacheItem> map = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Returns 0 for a new key, 1 when overwriting; the entry never expires.
     */
    public int put(String key,Object value){
        CacheItem item = map.get(key);
        if (item == null) {
            item = new CacheItem();
            item.setKey(key);
            item.setExpireTime(null);
            item.setValue(value);
            map.put(key, item);
            return 0;
        } else {
            // A new item replaces the old one, so a reader that drops the expired old item
            // cannot drop this one.
            item = new CacheItem();
            item.setKey(key);
            item.setExpireTime(null);
            item.setValue(value);
            map.put(key, item);
            return 1;
        }
    }

    public int put(String key,Object value,int seconds){
        CacheItem item = map.get(key);
        if (item == null) {
            item = new CacheItem();
            item.setKey(key);
            // The 1000L literal keeps the product long, so large second counts cannot overflow
            // int.
            item.setExpireTime(DateUtils.getNow().getTime()+seconds*1000L);
            item.setValue(value);
            map.put(key, item);
            return 0;
        } else {
            item = new CacheItem();
            item.setKey(key);
            item.setExpireTime(DateUtils.getNow().getTime()+seconds*1000L);
            item.setValue(value);
            map.put(key, item);
            return 1;
        }
    }

    public Object get(String key){
        CacheItem item = map.get(key);
        if(item ==null) return null;
        // Null expiry means no expiry; an entry is still live at exactly its expiry millisecond.
        if(item.getExpireTime()==null ||item.getExpireTime() >= DateUtils.getNow().getTime()){
            return item.getValue();
        }
        // Expired entries are dropped only here, on read; getKeys still lists them until then.
        // Only this expired item is removed, not one a concurrent put has stored since.
        map.remove(key, item);
        return null;
    }

    public Set<String> getKeys(){
        return map.keySet();
    }

    public int del(String key){
        CacheItem item = map.get(key);
        if (item == null) {
            return  0;
        } else {
            map.remove(key);
            return 1;
        }
    }

    public void clear(){
        map.clear();
    }
}
