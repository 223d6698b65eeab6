/*
 * Checks WebClient's retrying: a listed failure status is retried after a wait, an unlisted one
 * fails at once, and retries stop after a set count. The shared counter of requests tells how many
 * attempts the client made, and each call opens and closes its own WebClient against a fresh local
 * HttpServer.
 */
package com.tellario.ws.rs.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Against a server that answers each request with the next status of a script, then 200.
 */
class WebClientExponentialBackOffTest {

    private HttpServer server;
    /**
     * Atomic because the server's handler thread counts requests while the test thread reads the
     * total.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Empty by default, so every request gets 200 until a test sets a script.
     */
    private int[] failingStatuses = {};

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int request = requests.getAndIncrement();
            byte[] body = "42".getBytes(StandardCharsets.UTF_8);
            // For example, with {503} request 0 gets 503 and request 1 gets 200, each with the
            // body 42.
            exchange.sendResponseHeaders(request < failingStatuses.length ? failingStatuses[request] : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private Long call() {
        try (WebClient client = new WebClient("http://127.0.0.1:" + server.getAddress().getPort(), Map.of())) {
            return client.getUrl("/answer", Long.class).getOutput();
        }
    }

    @Test
    void listedStatusIsRetriedAfterAWaitThenSucceeds() {
        failingStatuses = new int[]{503};
        long start = System.nanoTime();
        assertEquals(42L, call());
        assertEquals(2, requests.get());
        // The retry after the 503 is expected to wait at least one second.
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
    }

    @Test
    void unlistedStatusFailsAtOnce() {
        failingStatuses = new int[]{404};
        RuntimeException failure = assertThrows(RuntimeException.class, this::call);
        // A 404 is not retried: only one request is made, and the cause keeps the status.
        assertEquals(404, ((com.tellario.web.CustomHttpResponse.HttpResponseException) failure.getCause()).getHttpStatusCode());
        assertEquals(1, requests.get());
    }

    @Test
    void retriesStopAfterTheConfiguredCount() {
        failingStatuses = new int[]{502, 503, 504, 503};
        RuntimeException failure = assertThrows(RuntimeException.class, this::call);
        // The client gives up after three requests, so the fourth scripted status is never served.
        assertEquals("The http request failed after 3 retries", failure.getMessage());
        assertEquals(3, requests.get());
    }
}
