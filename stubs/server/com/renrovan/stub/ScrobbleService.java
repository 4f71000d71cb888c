/*
 * Stand-in for Last.fm's track.scrobble (not Last.fm's code): a POST to ws.audioscrobbler.com/2.0/
 * whose api_sig matches md5(sorted parameters + the app's secret placeholder) and that carries a
 * session key is kept in that session's scrobble list and answered as Last.fm's XML. Other methods
 * are left to the other services of the host.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ScrobbleService implements StubServer.Service {

    private static final String SECRET = "YOUR_LASTFM_API_SECRET";
    private final Map<String, List<String>> mScrobbles = new HashMap<>();

    @Override
    public synchronized boolean handle(HttpExchange exchange, String path) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            return false;
        }
        Map<String, String> p = new TreeMap<>(LastFMService.params(exchange));
        if (!"track.scrobble".equals(p.get("method"))) {
            return false;
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("api_sig") && !e.getKey().equals("format")) {
                signed.append(e.getKey()).append(e.getValue());
            }
        }
        String sk = p.get("sk");
        if (!StubServer.md5(signed + SECRET).equals(p.get("api_sig"))) {
            fail(exchange, 13, "Invalid method signature supplied");
        } else if (sk == null || sk.isEmpty() || p.get("artist") == null || p.get("track") == null) {
            fail(exchange, sk == null || sk.isEmpty() ? 9 : 6, "Invalid parameters");
        } else {
            if (!mScrobbles.containsKey(sk)) {
                mScrobbles.put(sk, new ArrayList<String>());
            }
            mScrobbles.get(sk).add(p.get("artist") + " - " + p.get("track"));
            StubServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">"
                    + "<scrobbles accepted=\"1\" ignored=\"0\"><scrobble>"
                    + "<track corrected=\"0\">" + xml(p.get("track")) + "</track>"
                    + "<artist corrected=\"0\">" + xml(p.get("artist")) + "</artist>"
                    + "<album corrected=\"0\"></album><albumArtist corrected=\"0\"></albumArtist>"
                    + "<timestamp>" + xml(p.get("timestamp")) + "</timestamp>"
                    + "<ignoredMessage code=\"0\"></ignoredMessage></scrobble></scrobbles></lfm>");
        }
        return true;
    }

    private static void fail(HttpExchange exchange, int code, String message) throws IOException {
        StubServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\">"
                + "<error code=\"" + code + "\">" + message + "</error></lfm>");
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
