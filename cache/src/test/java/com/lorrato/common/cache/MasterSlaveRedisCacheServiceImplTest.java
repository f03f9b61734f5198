/*
 * Integration tests for the master-slave Redis cache service against a live server at REDIS, with
 * every key written under the test: prefix. A fresh service is built before each test, and the
 * prefixed keys are wiped through a raw Jedis connection so each test starts from an empty
 * keyspace. The tests pin down the Redis reply each wrapper returns and the fixed-window counter
 * incrExpire. With a comma-separated address list, get and hget fall back to the later address,
 * while writes and hgetAll surface as RedisException.
 */
package com.lorrato.common.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrato.common.cache.exception.RedisException;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

public class MasterSlaveRedisCacheServiceImplTest {

    /**
     * The system property wins over the environment variable of the same name, and the local
     * default port is used when neither is set.
     */
    public static final String REDIS = System.getProperty("REDIS_ADDRESS",
            System.getenv().getOrDefault("REDIS_ADDRESS", "127.0.0.1:6379"));

    /**
     * The service is built by hand outside Spring, so afterPropertiesSet is called here to finish
     * setup before any command; CacheAspectTest reuses this method.
     */
    public static MasterSlaveRedisCacheServiceImpl service(String ip) throws Exception {
        MasterSlaveRedisCacheServiceImpl service = new MasterSlaveRedisCacheServiceImpl();
        service.setIp(ip);
        service.setPrefix("test:");
        service.afterPropertiesSet();
        return service;
    }

    /**
     * Binding port 0 lets the OS pick a free port, and the socket closes when the try block ends,
     * so the returned address most likely has nothing listening.
     */
    public static String deadAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    MasterSlaveRedisCacheServiceImpl cache;

    @BeforeEach
    void clean() throws Exception {
        cache = service(REDIS);
        // Jedis commands take literal key names, so the prefix is spelled out in the pattern;
        // try-with-resources closes the connection.
        try (Jedis jedis = cache.getJedis()) {
            jedis.keys("test:*").forEach(jedis::del);
        }
    }

    @Test
    void everyCallGivesRedisResultUnderThePrefix() {
        assertEquals("OK", cache.set("s", "v"));
        assertEquals("v", cache.get("s"));
        assertNull(cache.get("none"));
        assertEquals(0L, cache.setnx("s", "w"));
        assertEquals(1L, cache.setnx("n", "w"));
        assertEquals("OK", cache.setex("e", 100, "x"));
        assertTrue(cache.ttl("e") > 90);
        // -1 is the Redis reply for a key that exists but has no expiry; set left s without one.
        assertEquals(-1L, cache.ttl("s"));
        assertEquals(1L, cache.expire("s", 50));
        assertTrue(cache.exists("s"));
        assertEquals(1L, cache.del("s"));
        assertFalse(cache.exists("s"));

        assertEquals(1L, cache.incr("c"));
        assertEquals(6L, cache.incrBy("c", 5L));
        assertEquals(5L, cache.decr("c"));
        assertEquals(2L, cache.decrBy("c", 3L));
        assertEquals(4L, cache.hincrBy("hc", "f", 4L));

        assertEquals(1L, cache.hset("h", "a", "1"));
        assertEquals("OK", cache.hmset("h", map("b", "2")));
        assertEquals("2", cache.hget("h", "b"));
        assertEquals(0L, cache.hsetnx("h", "a", "9"));
        assertEquals(map("a", "1", "b", "2"), cache.hgetAll("h"));
        assertEquals(1L, cache.hdel("h", "a"));
        assertNull(cache.hget("h", "a"));
        cache.hset("hb", "f", new byte[] {0, 1, (byte) 255});
        assertArrayEquals(new byte[] {0, 1, (byte) 255}, cache.hgetBytes("hb", "f"));

        assertEquals(2L, cache.lpush("l", "b", "a"));
        assertEquals(3L, cache.rpush("l", "c"));
        assertEquals("a", cache.lpop("l"));
        assertEquals("c", cache.rpop("l"));
        assertEquals(1L, cache.llen("l"));

        // The third argument puts an expiry in seconds on the whole set, which the ttl check below
        // confirms.
        assertEquals(1L, cache.sadd("set", "m", 100));
        assertEquals(new HashSet<>(Arrays.asList("m")), cache.smembers("set"));
        assertTrue(cache.ttl("set") > 90);

        Map<String, Double> scores = new HashMap<>();
        scores.put("x", 1.0);
        scores.put("y", 2.0);
        assertEquals(2L, cache.zadd("z", scores));
        assertEquals(2L, cache.zcard("z"));
        // zrevrank counts from the highest score, so y with 2.0 is rank 0 while x still has 1.0.
        assertEquals(0L, cache.zrevrank("z", "y"));
        assertEquals(4.0, cache.zincrby("z", 3.0, "x"));
        assertEquals(4.0, cache.zscore("z", "x"));
        // After zincrby, x holds 4.0 and y holds 2.0, so the descending range lists x first.
        assertEquals(Arrays.asList("x", "y"), Arrays.asList(cache.zrevrange("z", 0L, -1L).toArray()));
        assertEquals(1L, cache.zrem("z", new String[] {"y"}));

        // keys returns full names with the prefix, while every other call takes the short name; s
        // is absent because it was deleted above.
        assertEquals(new HashSet<>(Arrays.asList("test:n", "test:e", "test:c", "test:hc", "test:h", "test:hb",
                "test:l", "test:set", "test:z")), cache.keys("*"));
    }

    /**
     * The first call creates the counter with the given expiry; the second call adds to it without
     * renewing the window, since the TTL is unchanged even though 100 is passed.
     */
    @Test
    void incrExpireCountsInAFixedWindow() throws Exception {
        assertEquals(1L, cache.incrExpire("w", 1));
        long ttl = cache.ttl("w");
        assertEquals(2L, cache.incrExpire("w", 100));
        assertEquals(ttl, cache.ttl("w"));
        cache.set("plain", "5");
        // plain already held 5 with no expiry, yet incrExpire answers 1 and sets the 100-second
        // window.
        assertEquals(1L, cache.incrExpire("plain", 100));
        assertTrue(cache.ttl("plain") > 90);
        // Waiting past the one-second window lets w expire, so the next call starts again at 1.
        Thread.sleep(1100);
        assertEquals(1L, cache.incrExpire("w", 1));
    }

    @Test
    void readsFallBackToTheSlaveAndFailuresAreRedisExceptions() throws Exception {
        cache.set("k", "v");
        cache.hset("h", "f", "hv");
        // The first address, the master, refuses connections; get and hget still succeed from the
        // second address, while set and hgetAll fail.
        MasterSlaveRedisCacheServiceImpl masterDown = service(deadAddress() + "," + REDIS);
        assertEquals("v", masterDown.get("k"));
        assertEquals("hv", masterDown.hget("h", "f"));
        assertThrows(RedisException.class, () -> masterDown.set("k", "w"));
        assertThrows(RedisException.class, () -> masterDown.hgetAll("h"));

        // With only a dead address there is nothing to fall back to, so reads fail as
        // RedisException too.
        MasterSlaveRedisCacheServiceImpl noSlave = service(deadAddress());
        assertThrows(RedisException.class, () -> noSlave.get("k"));
        assertThrows(RedisException.class, () -> noSlave.hget("h", "f"));
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
