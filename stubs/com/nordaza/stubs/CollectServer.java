package com.nordaza.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the statistics SDK's collection server (the real one can't be had here). It takes
 * the POSTs on 127.0.0.1, keeps and prints each payload and answers {@link #status} (200 unless a
 * test sets another).
 */
public final class CollectServer {
    public final List<String> payloads = new CopyOnWriteArrayList<>();
    public volatile int status = 200;
    private final HttpServer server;

    public CollectServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String payload = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                payloads.add(payload);
                System.out.println("[collect stub] " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI() + " -> " + status + "\n" + payload);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address to hand the SDK as its collection address. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track_mobi";
    }

    public void stop() {
        server.stop(0);
    }
}
