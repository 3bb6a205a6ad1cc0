/*
 * Serves fixed responses over loopback for the cache tests, chosen by path prefix. The constructor
 * binds a system-chosen port, installs one handler for every path and starts the server. url
 * builds full addresses from that port, and close stops the server at once. Failures while
 * writing, or an interrupted sleep, are swallowed inside the handler.
 */
package com.jalralio.qasemi.habibullahapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A small HTTP server on a free loopback port for the tests: /audio/NAME answers audio bytes,
 * /slow/NAME trickles them, /page.html answers HTML, /redirect/NAME redirects to /audio/NAME,
 * /hang answers only after 3 seconds, and anything else is 404.
 */
final class ContentServer implements AutoCloseable {
    /**
     * 20000 bytes whose values wrap around the byte range, so a dropped or misordered chunk
     * changes the content.
     */
    static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private final HttpServer server;

    ContentServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // Both prefixes send the same 200 response with a declared length; /slow/ only
                // adds a pause.
                if (path.startsWith("/audio/") || path.startsWith("/slow/")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    // 20000 / 1000 gives 20 writes, each flushed; under /slow/ each is followed by
                    // 200 ms, about 4 s in all.
                    for (int i = 0; i < AUDIO.length; i += 1000) {
                        out.write(AUDIO, i, 1000);
                        out.flush();
                        if (path.startsWith("/slow/")) {
                            Thread.sleep(200);
                        }
                    }
                } else if (path.startsWith("/redirect/")) {
                    // substring(10) drops the 10 characters of "/redirect/", e.g. /redirect/a.mp3
                    // points to /audio/a.mp3.
                    exchange.getResponseHeaders().set("Location", url("/audio/" + path.substring(10)));
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(302, -1);
                } else if (path.equals("/page.html")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html");
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else {
                    if (path.equals("/hang")) {
                        // Delays this 404 by 3 seconds.
                        Thread.sleep(3000);
                    }
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    String url(String path) {
        // The port comes from the bound address, so it is known only after the constructor has
        // run.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
