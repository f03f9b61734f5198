/*
 * Checks LocalCache: put returns 1 when replacing a key and 0 for a new one, an expiry of 0 makes
 * an entry lapse almost at once, lapsed entries drop out of get and getKeys, and del returns how
 * many entries it removed.
 */
package com.lorrato.common.cache.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class LocalCacheTest {

    @Test
    void putGetExpireDelAndClear() throws Exception {
        LocalCache cache = new LocalCache();
        assertEquals(0, cache.put("a", 1));
        assertEquals(1, cache.put("a", 2));
        assertEquals(0, cache.put("b", "x", 0));
        assertEquals(0, cache.put("c", "y", 60));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), cache.getKeys());
        // The 5 ms pause lets the zero-second entry b lapse before it is read.
        Thread.sleep(5);
        assertEquals(2, cache.get("a"));
        assertNull(cache.get("b"));
        assertEquals(new HashSet<>(Arrays.asList("a", "c")), cache.getKeys());
        assertEquals("y", cache.get("c"));
        assertEquals(1, cache.del("a"));
        assertEquals(0, cache.del("a"));
        cache.clear();
        assertTrue(cache.getKeys().isEmpty());
    }
}
