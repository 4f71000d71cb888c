/*
 * Stand-in for zaycev.net's external API (not the service's code). hello hands out a one-time
 * code; auth gives a token for that code when the hash is md5(code + the app's salt placeholder);
 * search finds tracks of the Last.fm stand-in's catalogue (stubs/server/data/lastfm/tracks.tsv)
 * whose artist and title hold every word of the query; a track's play link points at its audio
 * file on media.example. Calls without a token it gave answer an error object.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * /external/hello must come first: its eight-character code goes into mCodes, and the next auth
 * call with that code removes it even when the hash is wrong, adding a token to mTokens only on a
 * match; search and play then need that token as access_token, and since nothing removes tokens,
 * none expires while the server runs.
 */
final class ZaycevService implements StubServer.Service {

    private static final Pattern PLAY = Pattern.compile("/external/track/(\\d+)/play");

    private final Set<String> mCodes = new HashSet<>();
    private final Set<String> mTokens = new HashSet<>();

    @Override
    public synchronized boolean handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> q = StubServer.query(exchange);
        Matcher play = PLAY.matcher(path);
        if (path.equals("/external/hello")) {
            String code = UUID.randomUUID().toString().substring(0, 8);
            mCodes.add(code);
            json(exchange, "{\"token\":\"" + code + "\"}");
        } else if (path.equals("/external/auth")) {
            String code = q.get("code");
            if (code != null && mCodes.remove(code) && StubServer.md5(code + "YOUR_ZAYCEV_API_SALT").equals(q.get("hash"))) {
                String token = UUID.randomUUID().toString();
                mTokens.add(token);
                json(exchange, "{\"token\":\"" + token + "\"}");
            } else {
                json(exchange, "{\"error\":{\"code\":\"4\",\"text\":\"Wrong hash\"}}");
            }
        } else if (!path.equals("/external/search") && !play.matches()) {
            return false;
        } else if (!mTokens.contains(q.get("access_token"))) {
            json(exchange, "{\"error\":{\"code\":\"4\",\"text\":\"Token expired\"}}");
        } else if (play.matches()) {
            List<String[]> tracks = LastFMService.catalogue().tracks;
            int id = Integer.parseInt(play.group(1));
            if (id < 1 || id > tracks.size()) {
                json(exchange, "{\"error\":{\"code\":\"404\",\"text\":\"Track not found\"}}");
            } else {
                json(exchange, "{\"url\":\"http://media.example/audio/" + tracks.get(id - 1)[6] + ".mp3\"}");
            }
        } else {
            json(exchange, search(String.valueOf(q.get("query"))));
        }
        return true;
    }

    private static String search(String query) throws IOException {
        List<String[]> tracks = LastFMService.catalogue().tracks;
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < tracks.size(); i++) {
            String text = (tracks.get(i)[0] + " " + tracks.get(i)[1]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                found.append(found.length() == 0 ? "" : ",").append("{\"id\":").append(i + 1)
                        .append(",\"artistName\":\"").append(tracks.get(i)[0].replace("\"", "\\\""))
                        .append("\",\"track\":\"").append(tracks.get(i)[1].replace("\"", "\\\""))
                        .append("\",\"duration\":\"").append(tracks.get(i)[3]).append("\"}");
            }
        }
        return "{\"page\":1,\"pagesCount\":1,\"tracks\":[" + found + "]}";
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        StubServer.send(exchange, 200, "application/json", body);
    }
}
