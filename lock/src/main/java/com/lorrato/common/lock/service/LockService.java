/*
 * Contract for taking a lock with wait and lease limits, then releasing it.
 */
package com.lorrato.common.lock.service;

public interface LockService {

     boolean lock(int waitSeconds, int expireSeconds) throws Exception;
     void releaseLock() throws Exception;

}
