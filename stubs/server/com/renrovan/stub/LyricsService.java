/*
 * Stand-in for the lyrics.ovh API (host api.lyrics.ovh): GET /v1/<artist>/<title> answers
 * {"lyrics": "..."} from stubs/server/data/lyrics/lyrics.tsv (artist, title, lyrics with "\n"
 * between lines), matched ignoring case, and 404 {"error": "No lyrics found"} otherwise.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class LyricsService implements StubServer.Service {

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/", -1);
        if (parts.length != 4 || !parts[1].equals("v1")) {
            return false;
        }
        for (String line : StubServer.data("lyrics/lyrics.tsv").split("\n")) {
            String[] row = line.replace("\r", "").split("\t", -1);
            if (row.length == 3 && row[0].equalsIgnoreCase(parts[2].trim()) && row[1].equalsIgnoreCase(parts[3].trim())) {
                // The file's "\n" are already JSON's line breaks.
                StubServer.send(exchange, 200, "application/json", "{\"lyrics\":\"" + row[2].replace("\"", "\\\"") + "\"}");
                return true;
            }
        }
        StubServer.send(exchange, 404, "application/json", "{\"error\":\"No lyrics found\"}");
        return true;
    }
}
