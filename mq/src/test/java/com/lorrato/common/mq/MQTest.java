/*
 * Exercises both messaging back ends against a local RocketMQ broker started once for the whole
 * class. The tests cover the RocketMQ producer with plain and orderly listeners, the ONS producers
 * and listeners, consumer selection by listener bean name, and the producer factory. Each Inbox
 * subclass is a bean whose @MQConsumerServiceAttr ties it to one listener name, topic and tag. A
 * test builds the listener for that name, sends messages and reads them back from the subclass's
 * queue as keys:body. Listeners and producers are created inside each test and shut down in
 * finally blocks, so their consumers do not reach into later tests.
 */
package com.lorrato.common.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.lorrato.common.mq.annotation.MQConsumerServiceAttr;
import com.lorrato.common.mq.exception.MQConsumerException;
import com.lorrato.common.mq.ons.OnsMQConsumerListener;
import com.lorrato.common.mq.ons.OnsMQProducerService;
import com.lorrato.common.mq.ons.OnsOrderlyMQConsumerListener;
import com.lorrato.common.mq.ons.OnsOrderlyMQProduerService;
import com.lorrato.common.mq.rocket.RocketMQConsumerListener;
import com.lorrato.common.mq.rocket.RocketMQProducerService;
import com.lorrato.common.mq.utils.MQConsumserServiceSelectUtils;
import com.lorrato.stubs.rocketmq.LocalRocketMQ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.StaticApplicationContext;

@SpringBootTest(classes = MQTest.Host.class)
class MQTest {

    public static class Inbox implements MQConsumerService {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        @Override
        public void consume(String msgId, String keys, byte[] body) {
            // A message with keys k2 and body "to A" reads back as "k2:to A".
            got.add(keys + ":" + new String(body));
        }

        String next() throws InterruptedException {
            // Returns null after 30 seconds, so a lost message fails the following assertEquals
            // instead of hanging the test.
            return got.poll(30, TimeUnit.SECONDS);
        }
    }

    /**
     * OrdersA and OrdersB share topic orders with tags A and B. Selection merges the two into the
     * single subscription "orders:A || B".
     */
    @MQConsumerServiceAttr(topicName = "orders", tags = "A", consumerListenerBeanName = "rocket")
    public static class OrdersA extends Inbox {
    }

    @MQConsumerServiceAttr(topicName = "orders", tags = "B", consumerListenerBeanName = "rocket")
    public static class OrdersB extends Inbox {
    }

    /**
     * Has no tags, so the subscription becomes plain:default, and untagged sends still reach it.
     */
    @MQConsumerServiceAttr(topicName = "plain", consumerListenerBeanName = "rocket")
    public static class Plain extends Inbox {
    }

    /**
     * The tag is a SpEL expression on the tagSource bean, which resolves to fromBean.
     */
    @MQConsumerServiceAttr(topicName = "spel", tags = "#{@tagSource.tag}", consumerListenerBeanName = "rocket")
    public static class Spel extends Inbox {
    }

    @MQConsumerServiceAttr(topicName = "sequence", consumerListenerBeanName = "rocketOrderly")
    public static class Sequence extends Inbox {
    }

    /**
     * Subscribes to tag T only. The ONS test uses this to show that a message tagged U never
     * arrives.
     */
    @MQConsumerServiceAttr(topicName = "ons", tags = "T", consumerListenerBeanName = "ons")
    public static class Ons extends Inbox {
    }

    @MQConsumerServiceAttr(topicName = "ons_seq", consumerListenerBeanName = "onsOrderly")
    public static class OnsSequence extends Inbox {
    }

    public static class TagSource {
        public String getTag() {
            return "fromBean";
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({OrdersA.class, OrdersB.class, Plain.class, Spel.class, Sequence.class, Ons.class, OnsSequence.class})
    static class Host {
        @Bean
        TagSource tagSource() {
            return new TagSource();
        }
    }

    static LocalRocketMQ mq;

    @BeforeAll
    static void startBroker() throws Exception {
        mq = LocalRocketMQ.start();
    }

    @AfterAll
    static void stopBroker() {
        mq.close();
    }

    @Autowired
    ApplicationContext context;
    @Autowired
    OrdersA ordersA;
    @Autowired
    OrdersB ordersB;
    @Autowired
    Plain plain;
    @Autowired
    Spel spel;
    @Autowired
    Sequence sequence;
    @Autowired
    Ons ons;
    @Autowired
    OnsSequence onsSequence;

    /**
     * "local" is both the room and the only key of the address map, so the producer uses this
     * broker's address.
     */
    RocketMQProducerService rocketProducer(String group) {
        RocketMQProducerService producer = new RocketMQProducerService();
        producer.setRoom("local");
        producer.setNamesrvAddr(Collections.singletonMap("local", mq.getNamesrvAddr()));
        producer.setProducerGroupName(group);
        producer.init();
        return producer;
    }

    /**
     * The consumer group is the name plus "Group", for example rocketGroup, and the consumer list
     * is every bean bound to that name. The plain test passes null as the type and the orderly
     * test passes "Orderly".
     */
    RocketMQConsumerListener rocketListener(String name, String type) {
        RocketMQConsumerListener listener = new RocketMQConsumerListener();
        listener.setRoom("local");
        listener.setNamesrvAddr(Collections.singletonMap("local", mq.getNamesrvAddr()));
        listener.setConsumerGroupName(name + "Group");
        listener.setMessageListenerType(type);
        listener.setConsumerList(MQConsumserServiceSelectUtils.filteConsumerServices(context, name, true));
        listener.init();
        return listener;
    }

    <T> T ons(T service, String group, String env) {
        // The ONS classes are set through their bean properties by name. The ONS test shows that
        // env is appended to the topic: a producer with env test sends topic delay, and the
        // message arrives on delay_test.
        org.springframework.beans.BeanWrapperImpl bean = new org.springframework.beans.BeanWrapperImpl(service);
        bean.setPropertyValue("accessKey", "ak");
        bean.setPropertyValue("secretKey", "sk");
        bean.setPropertyValue("namesrvAddr", mq.getNamesrvAddr());
        bean.setPropertyValue("groupId", group);
        bean.setPropertyValue("env", env);
        return service;
    }

    @Test
    void rocketProducerAndListenerRouteByTopicAndTag() throws Exception {
        RocketMQConsumerListener listener = rocketListener("rocket", null);
        // generateSubscribers merges the beans on one topic. OrdersA and OrdersB give orders:A ||
        // B, the untagged Plain gets default, and Spel resolves to fromBean. Sorting makes the
        // comparison independent of order, and beans bound to other listener names do not appear.
        assertEquals(Arrays.asList("orders:A || B", "plain:default", "spel:fromBean"),
                Arrays.asList(MQConsumserServiceSelectUtils.generateSubscribers(listener.getConsumerList()).stream()
                        .map(s -> s.getTopic() + ":" + s.getTags()).sorted().toArray()));
        RocketMQProducerService producer = rocketProducer("rocketProducer");
        List<Object> selected = new ArrayList<>();
        try {
            // A map body arrives as the JSON {"a":1}. Any return value other than "error" means
            // the message was sent.
            assertNotEquals("error", producer.produce("plain", "k1", Collections.singletonMap("a", 1)));
            assertEquals("k1:{\"a\":1}", plain.next());
            producer.produce("orders", "k2", "A", "to A");
            // Tag C matches neither A nor B, so this message reaches neither inbox, which the
            // empty-queue polls at the end confirm.
            producer.produce("orders", "k3", "C", "to nobody");
            producer.produce("orders", "k4", "B", "to B");
            producer.produce("spel", "k5", "fromBean", "to spel");
            assertEquals("k2:to A", ordersA.next());
            assertEquals("k4:to B", ordersB.next());
            assertEquals("k5:to spel", spel.next());

            long sent = System.currentTimeMillis();
            // The delay of 1 holds the message back. That is checked loosely as more than 800 ms
            // between sending and arrival.
            producer.produceDelay("plain", "k6", "later", 1);
            assertEquals("k6:later", plain.next());
            assertTrue(System.currentTimeMillis() - sent > 800);

            // The selector receives the keys as its arg, so after one send, selected holds just
            // k7.
            producer.setMessageQueueSelector((queues, msg, arg) -> {
                selected.add(arg);
                return queues.get(0);
            });
            producer.produce("plain", "k7", "selected");
            assertEquals("k7:selected", plain.next());
            assertEquals(Arrays.asList("k7"), selected);

            // An empty topic, an empty body and a null body with a delay each return "error"
            // instead of sending. The first poll waits 500 ms, which also gives the other inboxes
            // time, so 10 ms is enough for each of them.
            assertEquals("error", producer.produce("", "k", "x"));
            assertEquals("error", producer.produce("plain", "k", ""));
            assertEquals("error", producer.produceDelay("plain", "k", "T", null, 1));
            assertNull(ordersA.got.poll(500, TimeUnit.MILLISECONDS));
            assertNull(ordersB.got.poll(10, TimeUnit.MILLISECONDS));
            assertNull(plain.got.poll(10, TimeUnit.MILLISECONDS));
        } finally {
            // Shutting the consumer down in finally keeps it from consuming during later tests,
            // even when an assertion fails.
            listener.getConsumer().shutdown();
        }
    }

    @Test
    void orderlyRocketListenerKeepsTheOrder() throws Exception {
        RocketMQConsumerListener listener = rocketListener("rocketOrderly", "Orderly");
        RocketMQProducerService producer = rocketProducer("orderlyProducer");
        // Routing every message to the first queue puts all five on one queue, which the orderly
        // listener must deliver as m0 to m4 in order.
        producer.setMessageQueueSelector((queues, msg, arg) -> queues.get(0));
        for (int i = 0; i < 5; i++) {
            producer.produce("sequence", "s", "m" + i);
        }
        for (int i = 0; i < 5; i++) {
            assertEquals("s:m" + i, sequence.next());
        }
        listener.getConsumer().shutdown();
    }

    @Test
    void listenerInitAndSelectionErrors() {
        // init with nothing set throws MQConsumerException.
        assertThrows(MQConsumerException.class, () -> new RocketMQConsumerListener().init());
        RocketMQConsumerListener noAddress = new RocketMQConsumerListener();
        noAddress.setConsumerList(MQConsumserServiceSelectUtils.filteConsumerServices(context, "rocket", true));
        // The room "elsewhere" has no address in the map, so init starts nothing and leaves
        // getConsumer null instead of throwing.
        noAddress.setRoom("elsewhere");
        noAddress.init();
        assertNull(noAddress.getConsumer());

        // Filtering by rocketOrderly yields only Sequence, the one bean bound to that name.
        assertEquals(Arrays.asList(sequence), Arrays.asList(MQConsumserServiceSelectUtils
                .filteConsumerServices(context, "rocketOrderly", true).stream().map(m -> m.getMqConsumerService()).toArray()));
        // In a bare context, the only consumer bean lacks @MQConsumerServiceAttr. Selection
        // rejects it with NOT_FOUND_ANNOTATION_ERRORCODE rather than skipping it.
        StaticApplicationContext bare = new StaticApplicationContext();
        bare.registerSingleton("unannotated", Inbox.class);
        MQConsumerException e = assertThrows(MQConsumerException.class,
                () -> MQConsumserServiceSelectUtils.filteConsumerServices(bare, "rocket", true));
        assertEquals(MQConsumerException.NOT_FOUND_ANNOTATION_ERRORCODE, e.getCode());
    }

    @Test
    void onsProducersReachOnsListenersWithTheEnvStripped() throws Exception {
        // This listener takes env "test,pre", and producers with env test and env pre both reach
        // it below.
        OnsMQConsumerListener listener = ons(new OnsMQConsumerListener(), "logs", "test,pre");
        listener.setConsumerList(MQConsumserServiceSelectUtils.filteConsumerServices(context, "ons", true));
        listener.init();
        OnsOrderlyMQConsumerListener orderly = ons(new OnsOrderlyMQConsumerListener(), "seq", "test");
        orderly.setConsumerList(MQConsumserServiceSelectUtils.filteConsumerServices(context, "onsOrderly", true));
        orderly.init();

        BlockingQueue<Long> deliverAt = new LinkedBlockingQueue<>();
        // A raw consumer built straight from ONSFactory, without the library's listener. It
        // records each message's start delivery time on delay_test, the topic the producer's delay
        // topic becomes under env test.
        Properties raw = new Properties();
        raw.put(PropertyKeyConst.GROUP_ID, "GID_raw");
        raw.put(PropertyKeyConst.AccessKey, "ak");
        raw.put(PropertyKeyConst.SecretKey, "sk");
        raw.put(PropertyKeyConst.NAMESRV_ADDR, mq.getNamesrvAddr());
        Consumer delayed = ONSFactory.createConsumer(raw);
        delayed.subscribe("delay_test", "*", (message, ctx) -> {
            deliverAt.add(message.getStartDeliverTime());
            return Action.CommitMessage;
        });
        delayed.start();

        OnsMQProducerService producer = ons(new OnsMQProducerService(), "logs", "test");
        producer.init();
        OnsMQProducerService preProducer = ons(new OnsMQProducerService(), "logs", "pre");
        preProducer.init();
        OnsOrderlyMQProduerService orderlyProducer = ons(new OnsOrderlyMQProduerService(), "seq", "test");
        orderlyProducer.init();
        try {
            producer.produce("ons", "o1", "T", "hello");
            assertEquals("o1:hello", ons.next());
            preProducer.produce("ons", "o2", "T", "from pre");
            assertEquals("o2:from pre", ons.next());
            // Ons subscribes only to tag T, so the message tagged U does not arrive within one
            // second.
            producer.produce("ons", "o3", "U", "untagged");
            assertNull(ons.got.poll(1, TimeUnit.SECONDS));

            for (int i = 0; i < 5; i++) {
                orderlyProducer.produce("ons_seq", "q", "m" + i);
            }
            for (int i = 0; i < 5; i++) {
                assertEquals("q:m" + i, onsSequence.next());
            }

            long before = System.currentTimeMillis();
            // A delay of 30 puts the start delivery time 30 seconds after the send. It must lie
            // between before + 30000 ms and now + 30000 ms, and the failure message shows the
            // actual offset.
            producer.produceDelay("delay", "d", "later", 30);
            long at = deliverAt.poll(30, TimeUnit.SECONDS);
            assertTrue(at >= before + 30000 && at <= System.currentTimeMillis() + 30000, String.valueOf(at - before));

            // Unlike the RocketMQ producer, which returns "error", the ONS producers throw
            // IllegalArgumentException for a null topic or a null body.
            assertThrows(IllegalArgumentException.class, () -> producer.produce(null, "k", "x"));
            assertThrows(IllegalArgumentException.class, () -> orderlyProducer.produce("ons_seq", "k", null));
        } finally {
            // Every consumer and producer started in this test is shut down, whether or not the
            // assertions passed.
            listener.getConsumer().shutdown();
            orderly.getConsumer().shutdown();
            delayed.shutdown();
            producer.getProducer().shutdown();
            preProducer.getProducer().shutdown();
            orderlyProducer.getProducer().shutdown();
        }
    }

    @Test
    void producerFactoryCreatesOnceThenReuses() throws Exception {
        MQProducerFactory factory = new MQProducerFactory();
        // The first class name asked for decides which producer is built.
        MQProducerService first = factory.getProducerService(RocketMQProducerService.class.getName());
        assertTrue(first instanceof RocketMQProducerService);
        assertSame(first, factory.getProducerService(RocketMQProducerService.class.getName()));
        // Later requests return that same instance, even for a different class name such as the
        // ONS producer's.
        assertSame(first, factory.getProducerService(OnsMQProducerService.class.getName()));
    }
}
