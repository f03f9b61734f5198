/*
 * Spring Boot tests of the ReadCache and RemoveCache annotations on a Books bean, backed by the
 * live Redis service from MasterSlaveRedisCacheServiceImplTest. Each Books method bumps a shared
 * counter only when its body runs, so the count tells cache hits apart from real calls. Key and
 * field names are templates filled from the arguments or, for removals, from the return value. The
 * factory's service can be swapped at runtime; the fallback test uses this to point the aspect at
 * a dead port and then restores the shared service.
 */
package com.lorrato.common.cache.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrato.common.cache.CacheService;
import com.lorrato.common.cache.CacheServiceFactory;
import com.lorrato.common.cache.MasterSlaveRedisCacheServiceImplTest;
import com.lorrato.common.cache.annotation.CacheType;
import com.lorrato.common.cache.annotation.ReadCache;
import com.lorrato.common.cache.annotation.RemoveCache;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = CacheAspectTest.Host.class)
class CacheAspectTest {

    /**
     * A minimal boot configuration: auto-configuration plus the cache factory and Books as beans,
     * so calls on the injected Books go through the cache annotations.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {
        @Bean
        CacheServiceFactory cacheServiceFactory() throws Exception {
            CacheServiceFactory factory = new CacheServiceFactory();
            factory.setCacheService(MasterSlaveRedisCacheServiceImplTest.service(MasterSlaveRedisCacheServiceImplTest.REDIS));
            return factory;
        }

        @Bean
        Books books() {
            return new Books();
        }
    }

    public static class Book {
        String id;
        String title;

        Book(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public static class Books {
        /**
         * The counter is static so tests can reset and read it directly; it counts only executions
         * of method bodies.
         */
        static final AtomicInteger calls = new AtomicInteger();

        @ReadCache(cacheType = CacheType.KeyValue, keyName = "book_{0}", expireSeconds = 60)
        public Book book(String id) {
            calls.incrementAndGet();
            return new Book(id, "title" + id);
        }

        @ReadCache(cacheType = CacheType.KeyValue, keyName = "title_{0}")
        public String title(String id) {
            calls.incrementAndGet();
            return "title" + id;
        }

        /**
         * listType gives the element class, so a cached JSON array comes back as Book objects,
         * which the second shelf call below relies on.
         */
        @ReadCache(cacheType = CacheType.KeyValue, keyName = "shelf_{0}", listType = Book.class)
        public List<Book> shelf(String id) {
            calls.incrementAndGet();
            return Collections.singletonList(new Book(id, "on shelf"));
        }

        /**
         * The placeholders resolve against fields of the argument: a Book with id 4 and title q is
         * cached under key books_q, field 4.
         */
        @ReadCache(cacheType = CacheType.KeyFieldValue, keyName = "books_{title}", fieldName = "{id}", expireSeconds = 60)
        public Book byQuery(Book query) {
            calls.incrementAndGet();
            return new Book(query.id, "found");
        }

        @ReadCache(cacheType = CacheType.KeyValue, keyName = "lost_{0}")
        public Book lost(String id) {
            calls.incrementAndGet();
            throw new IllegalStateException("no book " + id);
        }

        @RemoveCache(cacheType = CacheType.KeyValue, keyName = "book_{id}")
        public Book save(Book book) {
            return book;
        }

        /**
         * {0} is the title argument, but no argument has an id, so {id} is read from the returned
         * Book: create("t") removes field 9 of books_t and leaves field 8.
         */
        @RemoveCache(cacheType = CacheType.KeyFieldValue, keyName = "books_{0}", fieldName = "{id}")
        public Book create(String title) {
            return new Book("9", title);
        }

        @RemoveCache(cacheType = CacheType.KeyValue, keyName = "book_{0}")
        public void fail(String id) {
            throw new IllegalStateException("refused");
        }
    }

    @Autowired
    Books books;
    @Autowired
    CacheServiceFactory factory;
    CacheService cache;

    @BeforeEach
    void clean() {
        cache = factory.getCacheService();
        // keys returns prefixed names while del adds the prefix itself, so test: is cut off first;
        // this clears every key under the prefix.
        cache.keys("*").forEach(k -> cache.del(k.substring("test:".length())));
        Books.calls.set(0);
    }

    @Test
    void readCacheStoresOnMissAndAnswersHits() {
        assertEquals("title1", books.book("1").title);
        assertEquals("title1", books.book("1").title);
        // The Book is stored as Gson JSON, and the second call above was answered from it.
        assertEquals("{\"id\":\"1\",\"title\":\"title1\"}", cache.get("book_1"));
        assertTrue(cache.ttl("book_1") > 50);

        assertEquals("title2", books.title("2"));
        assertEquals("title2", books.title("2"));
        assertEquals("title2", cache.get("title_2"));
        // With no expireSeconds the entry gets no expiry, hence -1; a String is stored without
        // JSON quotes.
        assertEquals(-1L, cache.ttl("title_2"));

        books.shelf("3");
        assertEquals("on shelf", books.shelf("3").get(0).title);

        assertEquals("found", books.byQuery(new Book("4", "q")).title);
        assertEquals("found", books.byQuery(new Book("4", "q")).title);
        assertEquals("{\"id\":\"4\",\"title\":\"found\"}", cache.hget("books_q", "4"));
        assertTrue(cache.ttl("books_q") > 50);
        // Four body executions, one per distinct method; every repeated call was answered from
        // Redis.
        assertEquals(4, Books.calls.get());
    }

    @Test
    void readCacheFallsBackToTheMethodWhenTheCacheFails() throws Exception {
        // The method's exception reaches the caller unchanged after one body run.
        assertEquals("no book 6", assertThrows(IllegalStateException.class, () -> books.lost("6")).getMessage());
        assertEquals(1, Books.calls.get());
        Books.calls.set(0);
        // A service on a dead port makes every cache call fail; the method still runs once and its
        // result reaches the caller. The finally block restores the live service for later tests.
        factory.setCacheService(MasterSlaveRedisCacheServiceImplTest.service(MasterSlaveRedisCacheServiceImplTest.deadAddress()));
        try {
            assertEquals("title5", books.book("5").title);
            assertEquals(1, Books.calls.get());
        } finally {
            factory.setCacheService(cache);
        }
    }

    @Test
    void removeCacheDeletesAfterReturnOnly() {
        books.book("1");
        // fail throws, so its RemoveCache never deletes book_1; save returns normally, and then
        // the key is gone.
        assertThrows(IllegalStateException.class, () -> books.fail("1"));
        assertTrue(cache.exists("book_1"));
        books.save(new Book("1", "new"));
        assertTrue(!cache.exists("book_1"));

        cache.hset("books_t", "9", "{}");
        cache.hset("books_t", "8", "{}");
        books.create("t");
        assertNull(cache.hget("books_t", "9"));
        assertEquals("{}", cache.hget("books_t", "8"));
    }
}
