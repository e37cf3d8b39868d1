// Stand-in for the controller server (ActAPI.actGetControlPlane()): push token registration and the app config.
package com.weltadex.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves GET /api/devices/register_apn_token?uuid=..&token=.. and GET /api/app_config on
 * 127.0.0.1 at a free port; the config comes from app_config.json beside this file.
 */
public class ControllerStandIn {
    public static final String CONFIG_FILE = "stubs/host/com/weltadex/controller/app_config.json";

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger registerCount = new AtomicInteger();
    private volatile String config;
    private volatile String failReason;
    private HttpServer server;

    public ControllerStandIn() throws IOException {
        Path file = Paths.get(CONFIG_FILE);
        if (Files.exists(file)) {
            config = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = ControllerStandIn.class.getResourceAsStream("app_config.json")) {
                config = in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/devices/register_apn_token", this::register);
        server.createContext("/api/app_config", ex -> answer(ex, 200, config));
        server.createContext("/", ex -> answer(ex, 404, "{\"status\":\"fail\",\"reason\":\"not found\"}"));
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** e.g. http://127.0.0.1:40123, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String tokenFor(String uuid) {
        return tokens.get(uuid);
    }

    /** Registration requests seen, answered ok or not. */
    public int registerCount() {
        return registerCount.get();
    }

    /** The JSON served at /api/app_config. */
    public void setConfig(String json) {
        config = json;
    }

    /** Non-null: every registration answers fail with this reason and keeps nothing. */
    public void setFailReason(String reason) {
        failReason = reason;
    }

    private void register(HttpExchange ex) throws IOException {
        registerCount.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String uuid = query.get("uuid");
        String token = query.get("token");
        String reason = failReason;
        if (reason == null && (uuid == null || uuid.isEmpty())) {
            reason = "missing uuid";
        } else if (reason == null && (token == null || token.isEmpty() || token.equals("null"))) {
            reason = "missing token";
        }
        if (reason != null) {
            answer(ex, 200, "{\"status\":\"fail\",\"reason\":\"" + reason.replace("\"", "'") + "\"}");
        } else {
            tokens.put(uuid, token);
            answer(ex, 200, "{\"status\":\"ok\"}");
        }
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
