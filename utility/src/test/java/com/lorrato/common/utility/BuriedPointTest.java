/*
 * Boots a minimal Spring app with one annotated login endpoint and a consumer of topic log, tag
 * buriedPoint, backed by an in-process RocketMQ and a Redis at REDIS_ADDRESS. Each web test posts
 * to /login through MockMvc and waits for the resulting JSON event. It checks how headers, the
 * cached token user, the description template and thrown exceptions end up in the event's fields.
 * The last test binds mock requests to the thread directly to exercise BuriedTokenUtils, and each
 * test's binding is cleared afterwards.
 */
package com.lorrato.common.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.lorrato.common.cache.CacheService;
import com.lorrato.common.cache.CacheServiceFactory;
import com.lorrato.common.cache.MasterSlaveRedisCacheServiceImpl;
import com.lorrato.common.mq.MQConsumerService;
import com.lorrato.common.mq.annotation.MQConsumerServiceAttr;
import com.lorrato.common.mq.ons.OnsMQConsumerListener;
import com.lorrato.common.mq.utils.MQConsumserServiceSelectUtils;
import com.lorrato.common.utility.buried.BuriedPoint;
import com.lorrato.common.utility.enums.BusinessSubtypeEnum;
import com.lorrato.common.utility.enums.BusinessTypeEnum;
import com.lorrato.common.utility.utils.BuriedTokenUtils;
import com.lorrato.core.exception.BaseServiceException;
import com.lorrato.core.message.ErrorMessage;
import com.lorrato.core.utils.JsonUtils;
import com.lorrato.stubs.rocketmq.LocalRocketMQ;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest(classes = BuriedPointTest.Host.class, properties = {"spring.application.name=demo-service",
        "server.environment=test", "buried.mq.accessKey=ak", "buried.mq.secretKey=sk", "buried.mq.groupId=buried"})
@AutoConfigureMockMvc
class BuriedPointTest {

    @RestController
    public static class LoginController {
        /**
         * ${name} is filled from the name parameter, so name=ann is logged as login ann; the enums
         * arrive in the event as 202 and 202.1.
         */
        @BuriedPoint(businessType = BusinessTypeEnum.SUP_USER_LOGIN, businessSubtype = BusinessSubtypeEnum.SUP_USER_LOGIN_SUBMIT,
                description = "login ${name}")
        @PostMapping("/login")
        public String login(@RequestParam Map<String, String> form) {
            // Gives the failure test a call whose exception message must reach errorMessage.
            if ("bad".equals(form.get("name"))) {
                throw new IllegalStateException("wrong password");
            }
            return "welcome " + form.get("name");
        }
    }

    // Subscribes to the topic and tag the access log is sent to, and names logListener so that
    // bean's consumer list picks this class up.
    @MQConsumerServiceAttr(topicName = "log", tags = "buriedPoint", consumerListenerBeanName = "logListener")
    public static class LogInbox implements MQConsumerService {
        /**
         * Shared by all tests through the one context, so each test must take exactly the events
         * it causes or a leftover would be read by the next.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        @Override
        public void consume(String msgId, String keys, byte[] body) {
            got.add(new String(body));
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({LoginController.class, LogInbox.class})
    static class Host {
        @Bean
        CacheServiceFactory cacheServiceFactory() throws Exception {
            // The cache is built by hand, not as a bean, so afterPropertiesSet is called here to
            // run its setup.
            MasterSlaveRedisCacheServiceImpl cache = new MasterSlaveRedisCacheServiceImpl();
            cache.setIp(System.getProperty("REDIS_ADDRESS", System.getenv().getOrDefault("REDIS_ADDRESS", "127.0.0.1:6379")));
            cache.setPrefix("test:");
            cache.afterPropertiesSet();
            CacheServiceFactory factory = new CacheServiceFactory();
            factory.setCacheService(cache);
            return factory;
        }

        @Bean
        OnsMQConsumerListener logListener(ApplicationContext context, @Value("${buried.mq.namesrvAddr}") String namesrvAddr) {
            OnsMQConsumerListener listener = new OnsMQConsumerListener();
            listener.setAccessKey("ak");
            listener.setSecretKey("sk");
            listener.setNamesrvAddr(namesrvAddr);
            // Reads under its own group, apart from the producer's buried group set in the
            // properties.
            listener.setGroupId("logReader");
            listener.setEnv("test");
            listener.setConsumerList(MQConsumserServiceSelectUtils.filteConsumerServices(context, "logListener", true));
            listener.init();
            return listener;
        }
    }

    static LocalRocketMQ mq;

    @BeforeAll
    static void startBroker() throws Exception {
        // Runs before the Spring context is built, so mq is set when the lazily supplied
        // name-server address below is read.
        mq = LocalRocketMQ.start();
    }

    @DynamicPropertySource
    static void broker(DynamicPropertyRegistry registry) {
        registry.add("buried.mq.namesrvAddr", () -> mq.getNamesrvAddr());
    }

    @AfterAll
    static void stopBroker() {
        mq.close();
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    LogInbox inbox;
    @Autowired
    CacheServiceFactory cacheServiceFactory;
    @Autowired
    BuriedTokenUtils tokens;

    @AfterEach
    void unbind() {
        // Clears what bind sets on this thread, so a request bound in one test cannot reach
        // another test's BuriedTokenUtils calls.
        RequestContextHolder.resetRequestAttributes();
    }

    MockHttpServletRequestBuilder login(String name) {
        // The key joins the client-type and token headers sent below (web and abc); the stored
        // user supplies userId, orgId and telephone to the event.
        cacheServiceFactory.getCacheService().set("token_web_abc", "{\"userId\":11,\"orgId\":22,\"telephone\":\"13800138000\"}");
        return post("/login").param("name", name).header("application-id", "3").header("application-name", "web")
                .header("token", "abc").header("client-type", "web").header("User-Agent", "JUnit")
                .header("Referer", "http://app/").header("X-Forwarded-For", "10.0.0.1, 10.0.0.2");
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> event() throws InterruptedException {
        // Waits up to 30 seconds because the event arrives through the broker asynchronously; null
        // means none came.
        String json = inbox.got.poll(30, TimeUnit.SECONDS);
        assertNotNull(json, "no access-log event");
        return JsonUtils.parseByClass(json, Map.class);
    }

    @Test
    void buriedPointSendsTheAccessLog() throws Exception {
        mvc.perform(login("ann")).andExpect(content().string("welcome ann"));
        Map<String, Object> log = event();
        // The parsed map holds every JSON number as a Double, so Long and Short fields are
        // compared as 3.0, 11.0 or 1.0.
        assertEquals(3.0, log.get("appId"));
        assertEquals("web", log.get("platform"));
        assertEquals("10.0.0.1", log.get("ip"));
        assertEquals("/login", log.get("url"));
        assertEquals("JUnit", log.get("userAgent"));
        assertEquals("http://app/", log.get("referer"));
        assertEquals(11.0, log.get("userId"));
        assertEquals(22.0, log.get("orgId"));
        assertEquals("13800138000", log.get("telephone"));
        assertEquals(11.0, log.get("creater"));
        assertEquals(11.0, log.get("updater"));
        assertEquals(202.0, log.get("businessType"));
        assertEquals(202.1, log.get("businessSubtype"));
        assertEquals("login ann", log.get("description"));
        assertEquals("demo-service", log.get("serviceName"));
        assertEquals(1.0, log.get("accessResult"));
        assertNull(log.get("errorMessage"));
        assertEquals(1.0, log.get("version"));
        assertEquals(0.0, log.get("deleted"));
        assertEquals(log.get("ctime"), log.get("mtime"));
        assertNotNull(log.get("ctime"));

        // Without the token and other headers the call is still logged, only with no user.
        mvc.perform(post("/login").param("name", "bob")).andExpect(content().string("welcome bob"));
        log = event();
        assertEquals("login bob", log.get("description"));
        assertEquals(1.0, log.get("accessResult"));
        assertNull(log.get("userId"));
    }

    @Test
    void appHeadersAndFailedCallsAreLogged() throws Exception {
        mvc.perform(login("app").header("x-app-key", "key1").header("x-platform", "IOS").header("x-os-ver", "17.1")
                .header("x-device-id", "dev-9").header("x-brand", "Apple"));
        Map<String, Object> log = event();
        assertEquals("key1", log.get("appKey"));
        // x-platform overrides the application-name value web.
        assertEquals("IOS", log.get("platform"));
        assertEquals("17.1", log.get("platformVersion"));
        assertEquals("dev-9", log.get("deviceFinger"));
        assertEquals("Apple", log.get("brand"));

        // MockMvc rethrows the controller's exception wrapped in another, hence getCause; the
        // event is still sent, with accessResult 0.
        Exception thrown = assertThrows(Exception.class, () -> mvc.perform(login("bad")));
        assertEquals("wrong password", thrown.getCause().getMessage());
        log = event();
        assertEquals(0.0, log.get("accessResult"));
        assertEquals("wrong password", log.get("errorMessage"));
    }

    void bind(MockHttpServletRequest request) {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @Test
    void tokenUtilsReadTheRequestAndTheCachedUser() {
        CacheService cache = cacheServiceFactory.getCacheService();
        cache.set("token_web_abc", "{\"userId\":11}");
        cache.set("token_xyz", "{\"userId\":12}");
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("token", "abc");
        request.setParameter("token", "xyz");
        request.addHeader("client-type", "web");
        request.addHeader("application-id", "5");
        bind(request);
        // With both a token header and a token parameter, the header value abc is returned, and
        // with client-type web it finds user 11.
        assertEquals("abc", tokens.getToken());
        assertEquals(11L, tokens.getCurrentUser().getUserId());
        assertEquals(5L, tokens.getAppId(request));

        request = new MockHttpServletRequest();
        request.setParameter("token", "xyz");
        request.setParameter("application-id", "2");
        bind(request);
        // With no headers, token and application-id come from parameters: app id 2 and token xyz
        // give user 12, while app id 1 is rejected with E10.
        assertEquals(12L, tokens.getCurrentUser(tokens.getAppId(request)).getUserId());
        BaseServiceException e = assertThrows(BaseServiceException.class, () -> tokens.getCurrentUser(1L));
        assertEquals(ErrorMessage.E10.getCode(), e.getCode());
        // Changes the request already bound to the thread, so the next lookup sees client-type h5
        // and finds no user.
        request.setParameter("client-type", "h5");
        assertNull(tokens.getCurrentUser());
        // 1 is the application id given for a request that carries none.
        assertEquals(1L, tokens.getAppId(new MockHttpServletRequest()));
        bind(new MockHttpServletRequest());
        assertNull(tokens.getToken());
    }
}
