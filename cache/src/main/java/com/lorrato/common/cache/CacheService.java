package com.lorrato.common.cache;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.util.Pool;

/**
 * 缓存的数据操作接口，统一不同缓存接口（如Redis, Memcache，等）的操作
 *
 */
public interface CacheService {

    public void setIp(String serverRedisIp);
    /**
     * 获取缓存值
     * @param key 键名
     * @return key对应的值。如果不存在，则返回null
     */
    public String get(String key);
    
    /**
     * 设置缓存值
     * @param key
     * @param value
     * @return
     */
    public String set(String key, String value);
    
    /**
     * RemoveCacheAspect calls this for KeyValue entries only after the annotated method has
     * returned normally. A failure here is logged and not rethrown.
     */
    public Long del(String key);
    
    public String hmset(String key, Map<String, String> hash);

    /**
     * ReadCacheAspect stores the JSON here and then calls expire on the whole key. The expiry
     * therefore covers every field of the hash, not just this one.
     */
    public Long hset(String key,String field, String value);
    
    public Long hset(String key,String field, byte[] bytes);
    
    public byte[] hgetBytes(String key,String field);
    
    /**
     * ReadCacheAspect treats a null return as a miss and then runs the target method, so an absent
     * field must come back as null.
     */
    public String hget(String key,String field);
    
    /**
     * 获取hash数据信息
     * @param key
     * @return key对应的值。如果不存在，则返回null
     */
    public Map<String, String> hgetAll(String key);
    
    /**
     * RemoveCacheAspect passes exactly one field, resolved from the method arguments and the
     * return value.
     */
    public Long hdel(String key,String ... field);

    Long lpush(String key, String... strings);

    Long llen(String myk);

    String lpop(String key);

    Long rpush(String key, String ... strings);

    String rpop(String key);

    /**
     * 在一个存储于键Key中的整数值上执行自增操作
     *
     * @param key
     * @return Long 缓存值的自增后的值
     */
    public Long incr(String key);

    /**
     * 在一个存储于键Key中的整数值上执行自增操作
     *
     * @param key
     * @param incrementAmount 自增的步长
     * @return Long 缓存值的自增后的值
     */
    public Long incrBy(String key, Long incrementAmount);

    public Long hincrBy(String key, String field, Long incrementAmount);

    /**
     * 在一个存储于键Key中的整数值上执行自减操作
     *
     * @param key
     * @return Long 缓存值的自减后的值
     */
    public Long decr(String key);

    /**
     * 在一个存储于键Key中的整数值上执行自减操作
     *
     * @param key
     * @param decrementAmount 自减的步长
     * @return Long 缓存值的自减后的值
     */
    public Long decrBy(String key, Long decrementAmount);

    /**
     * 设置缓存的有效期
     *
     * @param key
     * @param seconds 缓存有效期的秒数
     * @return Long
     */
    public Long expire(String key, int seconds);

    /**
     * 根据键名规则，获取所有的缓存值。该操作存在风险，禁止在线上使用该方法。
     * <br>例如：所有以“userID:”开始的键名，key为“userID:*”
     *
     * @param pattern key的匹配规则
     * @return
     */
    public Set<String> keys(final String pattern);

    /**
     * 仅当键名Key不存在时有效。如果缓存键Key不存在时，则对其进行赋值。
     *
     * @param key
     * @param value
     * @return 1，表示赋值成功；0，表示赋值失败。
     */
    public Long setnx(String key, String value);
    Long hsetnx(String key, String field, String value);


    /**
     * ReadCacheAspect calls this only when expireSeconds is greater than 0. With 0 or a negative
     * value it calls set instead.
     */
    public String setex(String key, Integer seconds, String value);

    public boolean exists(String key);

    public Long ttl(String key);

    public Pool<?> getConnectionPool();

    /**
     * 添加set
     *
     * @param key 键
     * @param member 缓存字符串
     * @param expire 有效期(单位:秒)
     * @return 添加元素的个数
     */
    public Long sadd(String key, String member, int expire);
    
    public Set<String> smembers(String key);
    
    /**
     * 将有序集合key中多个 member 和 score 添加到SortedSet集合中<br>
     * 添加集合中，如果已经存在，则更新其score值
     * @param key
     * @param scoreMembers multiMap的key，score；multiMap的value，member，可以多个
     * @return
     */
    public Long zadd(final String key, Map<String,Double> scoreMembers);
    public Long zcard(final String key);
    public Long zrevrank(final String key, final String member);
    public Set<String> zrevrange(final String key, final Long startIdx,final Long endIdx);

    /**
     * 通过值累加分数
     * @param key 键
     * @param increScore 增长的分数值
     * @param score 指定的元素 member
     * @return Double 增长后的分数
     */
    Double zincrby(String key, Double increScore, String score);
    Double zscore(String key, String member);

    Long zrem(String key, String[] members);
    /**
     * 增长键的值，并刷新键的有效期
     * @return
     */
    public Long incrExpire(String key, Integer seconds);

}
