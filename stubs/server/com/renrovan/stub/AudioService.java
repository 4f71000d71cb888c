/*
 * Stand-in for the media hosts' audio (not any service's real code): /audio/<name> answers the short
 * silent MP3 in data/audio/track.mp3 whatever the name, with its length (also to HEAD), and
 * /radio/<station> answers the same bytes without a length, as a live radio stream comes.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

final class AudioService implements StubServer.Service {

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        boolean radio = path.startsWith("/radio/");
        if (!radio && !path.startsWith("/audio/") || path.endsWith("/")) {
            return false;
        }
        File dir = new File(System.getProperty("stub.data", "stubs/server/data"));
        byte[] bytes = Files.readAllBytes(new File(dir, "audio/track.mp3").toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            return true;
        }
        exchange.sendResponseHeaders(200, radio ? 0 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return true;
    }
}
