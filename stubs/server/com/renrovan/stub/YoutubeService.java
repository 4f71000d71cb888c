/*
 * Stand-in for the YouTube Data API v3 (www.googleapis.com/youtube/v3), not its real code: search
 * (by query words, or relatedToVideoId: the videos sharing a tag) and videos (by id, or
 * chart=mostPopular by views), paged with maxResults and pageToken, over the videos in
 * data/youtube/videos.tsv. regionCode leaves out the videos blocked in that region.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Filters the TSV rows by region, picks matches by a shared tag, by query words, by view count or
 * by id, then cuts them by offset into a YouTube-shaped JSON page; search here only ever returns
 * videos, never the channels or playlists the real search can return.
 */
final class YoutubeService implements StubServer.Service {

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        try {
            return serve(exchange, path);
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    private boolean serve(HttpExchange exchange, String path) throws IOException, JSONException {
        boolean search = path.equals("/youtube/v3/search");
        if (!search && !path.equals("/youtube/v3/videos")) {
            return false;
        }
        Map<String, String> q = StubServer.query(exchange);
        if (q.get("key") == null) {
            error(exchange, 403, "The request is missing a valid API key.");
            return true;
        }
        final List<String[]> videos = new ArrayList<>();
        for (String line : StubServer.data("youtube/videos.tsv").split("\n")) {
            // id, channel, title, duration, views, blocked regions, tags
            String[] v = line.split("\t");
            if (!line.startsWith("#") && v.length == 7 && (q.get("regionCode") == null
                    || !Arrays.asList(v[5].split(",")).contains(q.get("regionCode")))) {
                videos.add(v);
            }
        }
        final List<String[]> found = new ArrayList<>();
        if (search && q.get("relatedToVideoId") != null) {
            String[] of = find(videos, q.get("relatedToVideoId"));
            for (String[] v : videos) {
                if (of != null && v != of && score(v[6], of[6]) > 0) {
                    found.add(v);
                }
            }
        } else if (search) {
            final String words = q.get("q") == null ? "" : q.get("q");
            for (String[] v : videos) {
                if (score(v[1] + " " + v[2], words) > 0) {
                    found.add(v);
                }
            }
            // The best match first; equal ones keep the file's order.
            Collections.sort(found, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return score(b[1] + " " + b[2], words) - score(a[1] + " " + a[2], words);
                }
            });
        } else if ("mostPopular".equals(q.get("chart"))) {
            found.addAll(videos);
            Collections.sort(found, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return Long.compare(Long.parseLong(b[4]), Long.parseLong(a[4]));
                }
            });
        } else {
            for (String id : String.valueOf(q.get("id")).split(",")) {
                if (find(videos, id) != null) {
                    found.add(find(videos, id));
                }
            }
        }

        // maxResults is used as given, with no upper bound, while the real API accepts at most 50.
        int size = q.get("maxResults") == null ? 5 : Integer.parseInt(q.get("maxResults"));
        int from = 0;
        String token = q.get("pageToken");
        if (token != null) {
            // Page tokens here are just "T" plus the start offset, so with five per page the third
            // page is T10, while the real API's tokens are opaque strings.
            if (!token.matches("T\\d+")) {
                error(exchange, 400, "The request specifies an invalid page token.");
                return true;
            }
            from = Integer.parseInt(token.substring(1));
        }
        // part is not required here, and a request without it gets bare items, while the real API
        // rejects a request that lacks part.
        String part = String.valueOf(q.get("part"));
        JSONObject answer = new JSONObject();
        answer.put("kind", search ? "youtube#searchListResponse" : "youtube#videoListResponse");
        if (from + size < found.size()) {
            answer.put("nextPageToken", "T" + (from + size));
        }
        if (from > 0) {
            answer.put("prevPageToken", "T" + Math.max(0, from - size));
        }
        answer.put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", size));
        JSONArray items = new JSONArray();
        for (String[] v : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            JSONObject item = new JSONObject();
            if (search) {
                item.put("kind", "youtube#searchResult");
                item.put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v[0]));
            } else {
                item.put("kind", "youtube#video");
                item.put("id", v[0]);
            }
            if (part.contains("snippet")) {
                JSONObject thumbnails = new JSONObject();
                for (String[] t : new String[][] {{"default", "default"}, {"medium", "mqdefault"}, {"high", "hqdefault"}}) {
                    thumbnails.put(t[0], new JSONObject().put("url", "https://i.ytimg.com/vi/" + v[0] + "/" + t[1] + ".jpg"));
                }
                // The description is always empty here, unlike the real snippet, which carries the
                // video's own text.
                item.put("snippet", new JSONObject().put("title", v[2]).put("channelTitle", v[1])
                        .put("description", "").put("thumbnails", thumbnails));
            }
            if (!search && part.contains("contentDetails")) {
                JSONObject details = new JSONObject().put("duration", v[3]);
                if (!v[5].equals("-")) {
                    details.put("regionRestriction", new JSONObject().put("blocked", new JSONArray(Arrays.asList(v[5].split(",")))));
                }
                item.put("contentDetails", details);
            }
            items.put(item);
        }
        answer.put("items", items);
        StubServer.send(exchange, 200, "application/json", answer.toString());
        return true;
    }

    private static String[] find(List<String[]> videos, String id) {
        for (String[] v : videos) {
            if (v[0].equals(id)) {
                return v;
            }
        }
        return null;
    }

    /** How many of the words (space separated) occur in the text, ignoring case. */
    private static int score(String text, String words) {
        int score = 0;
        for (String word : words.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (word.length() > 0 && text.toLowerCase(Locale.ROOT).contains(word)) {
                score++;
            }
        }
        return score;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException, JSONException {
        StubServer.send(exchange, code, "application/json", new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message)).toString());
    }
}
