package com.dorsatro.qasidah.nasidaria;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 for the tests; paths it does not serve answer 404. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    /** Counted down when a paused body has sent its first part. */
    final CountDownLatch paused = new CountDownLatch(1);
    /** Counted down by the test to let a paused body go on. */
    final CountDownLatch resume = new CountDownLatch(1);
    volatile String lastAccept;

    TestServer() throws IOException {
        this(0);
    }

    /** On the given port, or any free one for 0. */
    TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, String contentType, byte[] body) {
        return serve(path, contentType, body, -1);
    }

    /** With pauseAt >= 0, sends that many bytes, then waits for {@link #resume}. */
    TestServer serve(String path, String contentType, byte[] body, int pauseAt) {
        server.createContext(path, exchange -> {
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int start = 0;
                if (pauseAt >= 0) {
                    out.write(body, 0, pauseAt);
                    out.flush();
                    paused.countDown();
                    resume.await(10, TimeUnit.SECONDS);
                    start = pauseAt;
                }
                out.write(body, start, body.length - start);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return this;
    }

    @Override
    public void close() {
        resume.countDown();
        server.stop(0);
    }
}
