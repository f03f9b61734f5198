/*
 * Checks the lock annotations end to end against Redis through Redisson. @TryLock allows one
 * holder per resolved resource name, @TryLockMulti takes all of its locks or none, and @VisitCount
 * caps the calls per resource within a time window. Order carries two latches, so a test can keep
 * a locked method running on another thread while it probes the lock from the test thread. Orders
 * is called as a Spring bean, so the annotations apply to each call.
 */
package com.lorrato.common.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrato.common.lock.annotation.TryLock;
import com.lorrato.common.lock.annotation.TryLockMulti;
import com.lorrato.common.lock.annotation.VisitCount;
import com.lorrato.common.lock.service.SyncLockServiceImpl;
import com.lorrato.core.exception.BaseServiceException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = LockAspectTest.Host.class)
class LockAspectTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {
        @Bean
        RedissonClient redissonClient() {
            Config config = new Config();
            config.useSingleServer().setAddress("redis://" + System.getProperty("REDIS_ADDRESS",
                    System.getenv().getOrDefault("REDIS_ADDRESS", "127.0.0.1:6379")));
            return Redisson.create(config);
        }

        @Bean
        Orders orders() {
            return new Orders();
        }
    }

    public static class Order {
        final Long id;
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        Order(Long id) {
            this.id = id;
        }

        /**
         * Signals entered and then blocks until the test counts release down, so whatever lock the
         * caller holds stays taken for as long as the test needs.
         */
        void hold() throws InterruptedException {
            entered.countDown();
            release.await();
        }
    }

    public static class Orders {
        static final AtomicInteger visits = new AtomicInteger();

        /**
         * {id} reads the id property of the Order argument, so order 1 locks resource order_1.
         * That lock is stored under the Redis key lock_order_1, as the test checks. The message
         * becomes the text of the 2001 refusal.
         */
        @TryLock(resourceName = "order_{id}", waitSeconds = 1, message = "busy")
        public String pay(Order order, boolean hold) throws InterruptedException {
            if (hold) {
                order.hold();
            }
            return "paid" + order.id;
        }

        /**
         * Throws, so the test can check that the lock is released even when the method fails.
         */
        @TryLock(resourceName = "order_{id}", waitSeconds = 1)
        public void fail(Order order) {
            throw new IllegalStateException("failed");
        }

        /**
         * {0} is the stock argument and {1.id} is the id of the second argument, so transfer(1L,
         * order 2) locks stock_1 and account_2. The test finds these two locks under their bare
         * names.
         */
        @TryLockMulti(resourceName = {"stock_{0}", "account_{1.id}"}, waitSeconds = {1, 1}, expireSeconds = {30, 30},
                message = "busy")
        public void transfer(Long stock, Order order) throws InterruptedException {
            order.hold();
        }

        /**
         * Two names but only one wait time, which the test expects to fail with
         * IllegalArgumentException. The empty arrays below fail the same way.
         */
        @TryLockMulti(resourceName = {"stock_{0}", "account_{0}"}, waitSeconds = {1}, expireSeconds = {30, 30})
        public void mismatched(Long id) {
        }

        @TryLockMulti(resourceName = {}, waitSeconds = {}, expireSeconds = {})
        public void empty(Long id) {
        }

        /**
         * Allows two calls per resource within a two-second window. The third call is refused with
         * code 1001 and this message.
         */
        @VisitCount(resourceName = "visit_{0}", duration = 2, count = 2, message = "too many")
        public void visit(String user) {
            visits.incrementAndGet();
        }
    }

    @Autowired
    Orders orders;
    @Autowired
    RedissonClient redisson;

    @BeforeEach
    void clean() {
        // Visit counters live in Redis and would carry over between tests, so they are deleted
        // first, together with the local call count.
        redisson.getKeys().deleteByPattern("visit_*");
        Orders.visits.set(0);
    }

    /**
     * Requires the call to fail with a BaseServiceException that carries exactly this code and
     * this message.
     */
    static void assertCode(int code, String message, Executable call) {
        BaseServiceException e = assertThrows(BaseServiceException.class, call);
        assertEquals(code, e.getCode());
        assertEquals(message, e.getMessage());
    }

    @Test
    void tryLockLetsOneHolderPerResource() throws Exception {
        Order first = new Order(1L);
        CompletableFuture<String> holder = CompletableFuture.supplyAsync(() -> {
            try {
                return orders.pay(first, true);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until the first pay is inside the method, so its lock on order 1 is surely held
        // before the test probes it.
        first.entered.await();
        assertEquals(1, redisson.getKeys().countExists("lock_order_1"));
        // A different order id takes a different lock and goes through. A second caller for order
        // 1 gives up after the one-second wait with code 2001.
        assertEquals("paid2", orders.pay(new Order(2L), false));
        assertCode(2001, "busy", () -> orders.pay(new Order(1L), false));
        assertTrue(redisson.getLock("lock_order_1").isLocked());
        first.release.countDown();
        assertEquals("paid1", holder.get(5, TimeUnit.SECONDS));
        // Once the method returns, the lock key is gone from Redis.
        assertEquals(0, redisson.getKeys().countExists("lock_order_1"));

        assertThrows(IllegalStateException.class, () -> orders.fail(new Order(1L)));
        // An exception thrown by the method still releases the lock.
        assertFalse(redisson.getLock("lock_order_1").isLocked());

        // Takes order_3 as thread id 4242, which no caller uses. releaseLock from a separate
        // service instance must leave that lock held, and forceUnlock clears it afterwards
        // whatever the outcome.
        redisson.getLock("lock_order_3").lockAsync(30, TimeUnit.SECONDS, 4242L).get();
        try {
            new SyncLockServiceImpl("order_3", redisson).releaseLock();
            assertTrue(redisson.getLock("lock_order_3").isLocked());
        } finally {
            redisson.getLock("lock_order_3").forceUnlock();
        }
    }

    @Test
    void tryLockMultiTakesAllOrNone() throws Exception {
        Order order = new Order(2L);
        CompletableFuture<Void> holder = CompletableFuture.runAsync(() -> {
            try {
                orders.transfer(1L, order);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        order.entered.await();
        assertTrue(redisson.getLock("stock_1").isLocked());
        assertTrue(redisson.getLock("account_2").isLocked());
        order.release.countDown();
        holder.get(5, TimeUnit.SECONDS);
        assertFalse(redisson.getLock("stock_1").isLocked());

        // With account_3 held elsewhere, transfer cannot get all of its locks. It must refuse with
        // 2001 and leave stock_1 unlocked, so a partial acquisition keeps nothing.
        redisson.getLock("account_3").lockAsync(30, TimeUnit.SECONDS, 4242L).get();
        try {
            assertCode(2001, "busy", () -> orders.transfer(1L, new Order(3L)));
            assertFalse(redisson.getLock("stock_1").isLocked());
        } finally {
            redisson.getLock("account_3").forceUnlock();
        }

        assertThrows(IllegalArgumentException.class, () -> orders.mismatched(1L));
        assertThrows(IllegalArgumentException.class, () -> orders.empty(1L));
    }

    @Test
    void visitCountLimitsEachResourcePerDuration() throws Exception {
        for (int i = 0; i < 2; i++) {
            orders.visit("ann");
        }
        // ann's two calls use up the window, and the third is refused without running the method,
        // so visits stays at 2.
        assertCode(1001, "too many", () -> orders.visit("ann"));
        assertEquals(2, Orders.visits.get());
        // bob has a counter of his own, which brings visits to 3. visit_ann carries a time to
        // live, and after 2.1 seconds, past the two-second duration, ann gets in again and visits
        // reaches 4.
        orders.visit("bob");
        assertTrue(redisson.getAtomicLong("visit_ann").remainTimeToLive() > 0);
        Thread.sleep(2100);
        orders.visit("ann");
        assertEquals(4, Orders.visits.get());
    }
}
