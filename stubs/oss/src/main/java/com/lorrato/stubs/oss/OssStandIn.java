/*
 * Keeps each object in two maps keyed by the whole request path, so the bucket is part of the key.
 * All objects are lost when the process stops, and one handler dispatches every request on its
 * HTTP method.
 */
package com.lorrato.stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * STAND-IN FOR ALIYUN OSS, which is a cloud service that can't be had here. It is not OSS: a small HTTP server on
 * 127.0.0.1 that answers, from objects kept in memory, only the path-style requests that
 * AliyunOssFileServiceImpl makes through the real aliyun-sdk-oss client:
 * PUT, GET, HEAD ?objectMeta and DELETE of /bucket/key, GET with x-oss-process=image/resize,p_N, and GET of a
 * presigned URL, served until its Expires has passed. It does NOT verify signatures or access keys.
 * Run on its own: java -cp stubs/oss/target/classes com.lorrato.stubs.oss.OssStandIn [port]
 */
public class OssStandIn {

    private static final Pattern RESIZE = Pattern.compile("x-oss-process=image%2Fresize%2Cp_(\\d+)");
    private static final Pattern EXPIRES = Pattern.compile("(?:^|&)Expires=(\\d+)");

    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public OssStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String object = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        try {
            if ("PUT".equals(method)) {
                byte[] body = readAll(exchange);
                bodies.put(object, body);
                contentTypes.put(object, String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
                exchange.getResponseHeaders().set("ETag", etag(body));
                send(exchange, 200, new byte[0]);
                return;
            }
            if ("DELETE".equals(method)) {
                bodies.remove(object);
                contentTypes.remove(object);
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            // A Range header is ignored and the whole object is sent with status 200. OSS answers
            // a byte range with 206 and only the requested bytes.
            byte[] body = bodies.get(object);
            Matcher expires = EXPIRES.matcher(query);
            if (expires.find() && Long.parseLong(expires.group(1)) * 1000 < System.currentTimeMillis()) {
                error(exchange, 403, "AccessDenied", "Request has expired.");
            } else if (body == null) {
                if ("HEAD".equals(method)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                }
            } else {
                // Only the percent-encoded process string image/resize,p_N is applied. Any other
                // x-oss-process value is ignored and the stored bytes come back unchanged, where
                // OSS would apply or reject it.
                Matcher resize = RESIZE.matcher(query);
                if (resize.find()) {
                    body = scale(body, Integer.parseInt(resize.group(1)));
                }
                exchange.getResponseHeaders().set("Content-Type", contentTypes.get(object));
                exchange.getResponseHeaders().set("ETag", etag(body));
                if ("HEAD".equals(method)) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    send(exchange, 200, body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] scale(byte[] image, int percent) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            ImageReader reader = readers.next();
            reader.setInput(in);
            BufferedImage source = reader.read(0);
            int width = Math.max(1, source.getWidth() * percent / 100);
            int height = Math.max(1, source.getHeight() * percent / 100);
            BufferedImage scaled = new BufferedImage(width, height,
                    source.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : source.getType());
            Graphics2D graphics = scaled.createGraphics();
            graphics.drawImage(source, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, reader.getFormatName(), out);
            return out.toByteArray();
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        OssStandIn standIn = new OssStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("OSS stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }
}
