/*
 * Stand-in for Last.fm's image host (lastfm.freetls.fastly.net): /i/u/<size>/<file> answers the
 * PNG stubs/server/data/lastfm/images/<file>, the artist images that LastFMSearchService names.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public final class LastFMImageService implements StubServer.Service {

    static final String HOST = "lastfm.freetls.fastly.net";

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        // Every size in the path gets the same PNG; Last.fm's host scales images to the size
        // named.
        File file = LastFMSearchService.imageFile(path.substring(path.lastIndexOf('/') + 1));
        if (!path.startsWith("/i/u/") || !file.isFile()) {
            return false;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return true;
    }
}
