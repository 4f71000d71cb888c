/*
 * Stand-in for the Spaces search (spaces.ru), written for this project; Spaces documents no API,
 * so it answers the plain JSON the app reads: the tracks (data/spaces/tracks.tsv, streams on
 * media.example) and videos with their quality links (data/spaces/videos.tsv) whose artist or
 * title holds the query, ignoring case, adult ones marked. Each link serves a small stand-in video
 * file naming the video and its quality.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

final class SpacesService implements StubServer.Service {

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/download/video/")) {
            return download(exchange, path.substring("/download/video/".length()));
        }
        if (!path.equals("/api/search/")) {
            return false;
        }
        String q = StubServer.query(exchange).get("q");
        q = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        StringBuilder tracks = new StringBuilder();
        for (String[] t : RadioDirectoryService.rows("spaces/tracks.tsv")) {
            if ((t[0] + " " + t[1]).toLowerCase(Locale.ROOT).contains(q)) {
                tracks.append(tracks.length() > 0 ? "," : "").append("{\"artist\":").append(RadioDirectoryService.quote(t[0]))
                        .append(",\"title\":").append(RadioDirectoryService.quote(t[1]))
                        .append(",\"adult\":").append("1".equals(t[2]))
                        .append(",\"url\":\"http://media.example/audio/").append(t[3]).append(".mp3\"}");
            }
        }
        StringBuilder videos = new StringBuilder();
        for (String[] v : RadioDirectoryService.rows("spaces/videos.tsv")) {
            if (v[1].toLowerCase(Locale.ROOT).contains(q)) {
                StringBuilder links = new StringBuilder();
                for (String link : v[3].split(";")) {
                    String type = link.substring(0, link.indexOf(':'));
                    String quality = link.substring(link.indexOf(':') + 1);
                    links.append(links.length() > 0 ? "," : "").append("{\"url\":\"http://spaces.ru/download/video/")
                            .append(v[0]).append('/').append(URLEncoder.encode(quality, "UTF-8")).append('.').append(type)
                            .append("\",\"type\":\"").append(type).append("\",\"description\":")
                            .append(RadioDirectoryService.quote(quality.equals(type)
                                    ? type.toUpperCase(Locale.ROOT) : "video " + quality)).append('}');
                }
                videos.append(videos.length() > 0 ? "," : "").append("{\"title\":").append(RadioDirectoryService.quote(v[1]))
                        .append(",\"adult\":").append("1".equals(v[2])).append(",\"links\":[").append(links).append("]}");
            }
        }
        StubServer.send(exchange, 200, "application/json",
                "{\"tracks\":[" + tracks + "],\"videos\":[" + videos + "]}");
        return true;
    }

    /** "<id>/<quality>.<type>", one of the links the search lists. */
    private static boolean download(HttpExchange exchange, String file) throws IOException {
        for (String[] v : RadioDirectoryService.rows("spaces/videos.tsv")) {
            for (String link : v[3].split(";")) {
                String type = link.substring(0, link.indexOf(':'));
                if (file.equals(v[0] + "/" + link.substring(link.indexOf(':') + 1) + "." + type)) {
                    StubServer.send(exchange, 200, "video/" + type, "stand-in video: " + v[1] + ", " + file);
                    return true;
                }
            }
        }
        return false;
    }
}
