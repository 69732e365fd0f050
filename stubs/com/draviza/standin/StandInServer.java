/*
 * Stand-in for the game's servers, on this machine (127.0.0.1): the DraviZa account API (DravizaApi),
 * the 173 live-show API (ShowApi) and AliYun OSS object uploads (here, path-style /bucket/key).
 * All state is kept in memory; codes sent by SMS / e-mail are printed to this log.
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=com.draviza.standin.StandInServer -Dexec.args=8960
 */
package com.draviza.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import sun.misc.Unsafe;

public class StandInServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final DravizaApi draviza = new DravizaApi();
    private final ShowApi show = new ShowApi();
    /** OSS 对象: "/bucket/key" → 内容 */
    private final Map<String, byte[]> objects = new TreeMap<>();
    private final Map<String, String> types = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8960;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StandInServer()::handle);
        server.start();
        log("listening on http://127.0.0.1:" + port + "/ (DraviZa API, 173 API under /gamev/, OSS /bucket/key)");
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] in = ex.getRequestBody().readAllBytes();
        try {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (path.matches("/(v1|v2|admin)/.*")) {
                Object answer = draviza.handle(method, path.substring(1), form(ex.getRequestURI().getRawQuery()),
                        json(in), ex.getRequestHeaders().getFirst("accessToken"), base);
                log(method + " " + path + " -> " + (answer == null ? 404 : ((Map<?, ?>) answer).get("code")));
                send(ex, answer == null ? 404 : 200, "application/json", answer == null ? "{}" : GSON.toJson(answer));
            } else if (path.startsWith("/gamev/")) {
                Object answer = show.handle(path.substring(7), form(new String(in, StandardCharsets.UTF_8)), base);
                log(method + " " + path + " -> " + (answer == null ? 404 : GSON.toJson(answer)));
                send(ex, answer == null ? 404 : 200, "application/json", answer == null ? "{}" : GSON.toJson(answer));
            } else if (path.startsWith("/pages/")) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + path.substring(7) + "</h1></body></html>");
            } else {
                oss(ex, method, path, in);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** OSS: PUT 存对象, GET /bucket/key 取回, GET /bucket 列出 */
    private void oss(HttpExchange ex, String method, String path, byte[] in) throws IOException {
        if ("PUT".equals(method) && path.indexOf('/', 1) > 0) {
            objects.put(path, in);
            types.put(path, ex.getRequestHeaders().getFirst("Content-Type"));
            String etag = "\"" + md5(in) + "\"";
            log("OSS PUT " + path + " (" + in.length + " bytes) ETag " + etag);
            rawHeader(ex, "ETag", etag);
            rawHeader(ex, "x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
            send(ex, 200, "application/xml", "");
        } else if ("GET".equals(method) && objects.containsKey(path)) {
            rawHeader(ex, "ETag", "\"" + md5(objects.get(path)) + "\"");
            send(ex, 200, types.getOrDefault(path, "application/octet-stream"), objects.get(path));
        } else if ("GET".equals(method)) {
            // The listing is tab-separated key and size lines, unlike OSS, which answers with
            // ListBucketResult XML.
            StringBuilder list = new StringBuilder();
            String prefix = path.endsWith("/") ? path : path + "/";
            for (Map.Entry<String, byte[]> e : objects.entrySet()) {
                if (e.getKey().startsWith(prefix) || "/".equals(path)) {
                    list.append(e.getKey()).append('\t').append(e.getValue().length).append('\n');
                }
            }
            send(ex, list.length() == 0 ? 404 : 200, "text/plain; charset=utf-8", list.toString());
        } else {
            send(ex, 404, "text/plain", "");
        }
    }

    /**
     * The OSS SDK looks its answer headers up case-sensitively ("ETag", "x-oss-request-id"), but
     * Headers.set() rewrites names to "Etag": put the header straight into the map Headers writes out.
     */
    @SuppressWarnings("unchecked")
    private static void rawHeader(HttpExchange ex, String name, String value) {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Unsafe unsafe = (Unsafe) field.get(null);
            Object map = unsafe.getObject(ex.getResponseHeaders(), unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
            ((Map<String, List<String>>) map).put(name, List.of(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                s.append(String.format("%02X", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON 请求体 → 字符串 map (空体或 "null" 得空 map) */
    private static Map<String, String> json(byte[] in) {
        Map<String, String> map = new HashMap<>();
        JsonElement e = in.length == 0 ? null : JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
        if (e != null && e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> f : ((JsonObject) e).entrySet()) {
                map.put(f.getKey(), f.getValue().isJsonNull() ? null : f.getValue().getAsString());
            }
        }
        return map;
    }

    /** a=1&b=2 (查询串或表单体) → map */
    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
