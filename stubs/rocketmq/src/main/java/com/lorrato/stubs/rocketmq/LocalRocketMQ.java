/*
 * Starts the name server first, then a broker that registers with it. After initialize and before
 * start, reflection rebinds the broker's main, fast and HA listeners to 127.0.0.1. close shuts
 * down the broker before the name server, then removes the temporary store.
 */
package com.lorrato.stubs.rocketmq;

import io.netty.bootstrap.ServerBootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyRemotingServer;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.DefaultMessageStore;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * The real Apache RocketMQ 4.9.7 name server and broker (rocketmq-namesrv and rocketmq-broker from Maven Central),
 * started in-process on 127.0.0.1 with a temporary store that is deleted on close. It is the server for the RocketMQ
 * producers and listeners and the STAND-IN FOR ALIYUN ONS, a cloud service that can't be had here: the real ONS
 * client talks to it unchanged (any non-empty access and secret keys; the broker ignores ONS start-deliver times).
 * The JVM needs --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED.
 * Run on its own: see the README.
 */
public class LocalRocketMQ implements AutoCloseable {

    private final File store;
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final int namesrvPort;

    public LocalRocketMQ(int namesrvPort, int brokerPort) throws Exception {
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        this.namesrvPort = namesrvPort;
        store = Files.createTempDirectory("rocketmq").toFile();

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(store, "kvConfig.json").getPath());
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvServer);
        namesrv.initialize();
        bindLoopback(namesrv.getRemotingServer());
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(getNamesrvAddr());
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(brokerPort);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.getPath());
        storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
        storeConfig.setHaListenPort(brokerPort + 1);
        // The commit-log file here is 16 MB, with 10,000 hash slots and 40,000 index entries.
        // RocketMQ's defaults are a 1 GB file, 5,000,000 slots and 20,000,000 entries.
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setMaxHashSlotNum(10000);
        storeConfig.setMaxIndexNum(40000);
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
        broker.initialize();
        bindLoopback(broker.getRemotingServer());
        bindLoopback(read(broker, "fastRemotingServer"));
        Object haAccept = read(((DefaultMessageStore) broker.getMessageStore()).getHaService(), "acceptSocketService");
        field(haAccept, "socketAddressListen").set(haAccept, new InetSocketAddress(InetAddress.getLoopbackAddress(), brokerPort + 1));
        broker.start();
    }

    /**
     * On free ports: the broker also listens on its port - 2 and + 1.
     */
    public static LocalRocketMQ start() throws Exception {
        int brokerPort;
        do {
            brokerPort = freePort();
        } while (brokerPort < 1026 || !isFree(brokerPort - 2) || !isFree(brokerPort + 1));
        return new LocalRocketMQ(freePort(), brokerPort);
    }

    public String getNamesrvAddr() {
        return "127.0.0.1:" + namesrvPort;
    }

    @Override
    public void close() {
        broker.shutdown();
        namesrv.shutdown();
        deleteAll(store);
    }

    /**
     * RocketMQ 4.9.7 has no bind-address setting and listens on every interface: before start, its servers are
     * pointed at the loopback address instead.
     */
    private static void bindLoopback(Object remotingServer) throws ReflectiveOperationException {
        Field bootstrap = NettyRemotingServer.class.getDeclaredField("serverBootstrap");
        bootstrap.setAccessible(true);
        bootstrap.set(remotingServer, new ServerBootstrap() {
            @Override
            public ServerBootstrap localAddress(SocketAddress address) {
                return super.localAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        ((InetSocketAddress) address).getPort()));
            }
        });
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object read(Object owner, String name) throws ReflectiveOperationException {
        return field(owner, name).get(owner);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    public static void main(String[] args) throws Exception {
        LocalRocketMQ mq = new LocalRocketMQ(args.length > 0 ? Integer.parseInt(args[0]) : 9876,
                args.length > 1 ? Integer.parseInt(args[1]) : 10911);
        Runtime.getRuntime().addShutdownHook(new Thread(mq::close));
        System.out.println("RocketMQ name server at " + mq.getNamesrvAddr());
    }
}
