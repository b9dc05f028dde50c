// Stand-in for the app server (Constants.baseUrl): a local HTTP server on 127.0.0.1 answering what the code reaches, POST gamerecord/record, and keeping what it received.
package com.example.qnjisuanqi.appserver;

import com.example.qnjisuanqi.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One server per JVM (RetrofitClient keeps the base URL of its first request): {@link #pointBaseUrl()}
 * starts it on a free port and sets Constants.baseUrl to it; call it after App.onCreate and before the
 * first request. Every POST to gamerecord/record gets {"code":200,"message":"ok","data":null}.
 */
public final class AppServerStandIn {
    public static final String GAME_RECORD = "gamerecord/record";
    private static final byte[] OK = "{\"code\":200,\"message\":\"ok\",\"data\":null}".getBytes(StandardCharsets.UTF_8);

    private static AppServerStandIn shared;

    private final HttpServer server;
    private final List<String> gameRecords = new ArrayList<>();

    private AppServerStandIn() throws IOException, InterruptedException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Other paths get the JDK server's 404, so any endpoint besides gamerecord/record fails
        // against this server.
        server.createContext("/" + GAME_RECORD, this::onGameRecord);
        // Started from a daemon thread: its dispatcher thread inherits that, so the server never
        // keeps a finished run's JVM alive.
        Thread starter = new Thread(server::start, "app-server-stand-in");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public static synchronized AppServerStandIn pointBaseUrl() {
        if (shared == null) {
            try {
                shared = new AppServerStandIn();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("app server stand-in did not start", e);
            }
        }
        Constants.baseUrl = shared.baseUrl();
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The JSON bodies received on gamerecord/record, oldest first. */
    public synchronized List<String> gameRecords() {
        return new ArrayList<>(gameRecords);
    }

    private void onGameRecord(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                gameRecords.add(body);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, OK.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(OK);
        }
    }
}
