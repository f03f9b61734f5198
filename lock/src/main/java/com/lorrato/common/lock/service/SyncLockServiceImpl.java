/*
 * Guards one named resource with a Redisson distributed lock whose key is a fixed prefix plus the
 * resource name. Each call rebuilds that key and fetches the lock from the client, so the two
 * methods share only the name. Because release checks the current thread, callers must call lock
 * and releaseLock on the same thread.
 */
package com.lorrato.common.lock.service;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncLockServiceImpl implements LockService {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final String lockPrefix = "lock_";

    private RedissonClient redissonClient;
    private String resourceName;

    public SyncLockServiceImpl(String resourceName, RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
        this.resourceName = resourceName;
    }

    @Override
    public boolean lock(int waitSeconds, int expireSeconds) throws Exception {
        String key = lockPrefix + resourceName;
        RLock lock = redissonClient.getLock(key);

        try {
            // Waits up to waitSeconds to acquire; once held, the lock lapses after expireSeconds
            // even if never released.
            if (lock.tryLock(waitSeconds, expireSeconds, TimeUnit.SECONDS)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Logged, then rethrown so callers see the failure instead of a false result.
            throw ex;
        }
    }

    @Override
    public void releaseLock() throws Exception {
        String key = lockPrefix + resourceName;
        RLock lock = redissonClient.getLock(key);
        boolean unlock = true;
        try {
            // Releases the lock only while this thread holds it, so a lock another caller has
            // taken since (after a failed lock() or a lapsed lease) stays in place.
            unlock = lock.isHeldByCurrentThread();
            if (unlock) {
                lock.unlock();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Marks the release as failed so the finally block logs the key.
            unlock = false;

        } finally {
            if (!unlock) {
                logger.error("key:{} unlock failed", key);
            }
        }

    }
}
