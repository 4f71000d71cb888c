/*
 * Stand-in for the Last.fm web service API 2.0 (host ws.audioscrobbler.com, path /2.0/) as
 * lastfm-java calls it: every call is a form POST with "method", answered with Last.fm's XML
 * (<lfm status="ok">...</lfm>, or status="failed" with <error code="N">). Signed calls carry
 * api_sig = md5(the sorted parameters' names and values + the secret placeholder), and session
 * calls the key "sk" that auth.getMobileSession handed out. It answers from the catalogue in
 * stubs/server/data/lastfm (see Catalogue); love, unlove and removeAlbum change it.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;

public final class LastFMService implements StubServer.Service {

    static final String API_KEY = "YOUR_LASTFM_API_KEY";
    static final String API_SECRET = "YOUR_LASTFM_API_SECRET";

    /**
     * The catalogue, one tab-separated file per list (lines starting with # are comments):
     * artists.tsv (name, listeners, biography), tracks.tsv (artist, track, album, duration in
     * seconds, listeners, comma-separated tags, audio file name under http://media.example/audio/),
     * tags.tsv (name, wiki summary, wiki content), users.tsv (name, password, real name,
     * subscriber 1/0, comma-separated friends), loved.tsv (user, artist, track, unix time),
     * recent.tsv (user, artist, track, hours before the request), library.tsv (user, artist, album). Rows are String arrays in file order; the
     * per-user lists change with the calls, so lock the catalogue while using them.
     */
    static final class Catalogue {
        final List<String[]> artists;
        final List<String[]> tracks;
        final List<String[]> tags;
        final List<String[]> users;
        final List<String[]> loved;
        final List<String[]> recent;
        final List<String[]> library;
        /** Session key to user name. */
        final Map<String, String> sessions = new HashMap<>();

        Catalogue() throws IOException {
            artists = rows("artists.tsv");
            tracks = rows("tracks.tsv");
            tags = rows("tags.tsv");
            users = rows("users.tsv");
            loved = rows("loved.tsv");
            recent = rows("recent.tsv");
            library = rows("library.tsv");
        }

        private static List<String[]> rows(String name) throws IOException {
            List<String[]> result = new ArrayList<>();
            for (String line : StubServer.data("lastfm/" + name).split("\n")) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    result.add(line.replace("\r", "").split("\t", -1));
                }
            }
            return result;
        }

        /** The first row whose columns match the values (ignoring case), or null. */
        static String[] find(List<String[]> rows, String... values) {
            for (String[] row : rows) {
                if (matches(row, values)) {
                    return row;
                }
            }
            return null;
        }

        static boolean matches(String[] row, String... values) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null || !values[i].equalsIgnoreCase(row[i])) {
                    return false;
                }
            }
            return true;
        }

        /** tracks.tsv rows, most listened first; with a tag, only those tagged with it. */
        List<String[]> topTracks(String tag) {
            List<String[]> result = new ArrayList<>();
            for (String[] track : tracks) {
                if (tag == null || hasTag(track, tag)) {
                    result.add(track);
                }
            }
            Collections.sort(result, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return Long.compare(Long.parseLong(b[4]), Long.parseLong(a[4]));
                }
            });
            return result;
        }

        static boolean hasTag(String[] track, String tag) {
            for (String t : track[5].split(",")) {
                if (t.trim().equalsIgnoreCase(tag.trim())) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Catalogue sCatalogue;

    /** The one catalogue that every Last.fm service of this server shares, read on first use. */
    static synchronized Catalogue catalogue() throws IOException {
        if (sCatalogue == null) {
            sCatalogue = new Catalogue();
        }
        return sCatalogue;
    }

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith("/2.0")) {
            return false;
        }
        Map<String, String> p = params(exchange);
        String method = String.valueOf(p.get("method")).toLowerCase();
        Catalogue c = catalogue();
        synchronized (c) {
            // Calls starting with "auth." skip the api_key check here, so any key passes there as
            // long as the signature matches, whereas Last.fm rejects an unknown key with error 10
            // on every method.
            if (!method.startsWith("auth.") && !API_KEY.equals(p.get("api_key"))) {
                fail(exchange, 10, "Invalid API key - You must be granted a valid key by last.fm");
                return true;
            }
            switch (method) {
                case "auth.getmobilesession":
                    mobileSession(exchange, c, p);
                    break;
                case "chart.gettoptracks":
                    ok(exchange, tracksXml("tracks", c.topTracks(null), p));
                    break;
                case "tag.gettoptracks":
                    ok(exchange, tracksXml("toptracks", c.topTracks(p.get("tag")), p));
                    break;
                case "tag.gettopalbums":
                    ok(exchange, topAlbums(c, p.get("tag")));
                    break;
                case "tag.getinfo":
                    tagInfo(exchange, c, p.get("tag"));
                    break;
                case "user.getlovedtracks":
                case "user.getrecenttracks":
                case "user.getfriends":
                    userList(exchange, c, method, p);
                    break;
                case "track.love":
                case "track.unlove":
                case "library.removealbum":
                    change(exchange, c, method, p);
                    break;
                // An unknown method gives false here, while Last.fm answers error 3, Invalid
                // Method.
                default:
                    return false;
            }
        }
        return true;
    }

    private static void mobileSession(HttpExchange exchange, Catalogue c, Map<String, String> p) throws IOException {
        if (!signed(exchange, p)) {
            return;
        }
        String[] user = Catalogue.find(c.users, p.get("username"));
        // Only the authToken form, md5(username + md5(password)), is accepted here; Last.fm's
        // auth.getMobileSession also takes the username and password as parameters.
        if (user == null || !StubServer.md5(user[0] + StubServer.md5(user[1])).equals(p.get("authToken"))) {
            fail(exchange, 4, "Authentication Failed - Invalid username or password");
            return;
        }
        // Session keys live only in this server's memory and are lost when it restarts, while
        // Last.fm's session keys stay valid until the user revokes them.
        String key = UUID.randomUUID().toString().replace("-", "");
        c.sessions.put(key, user[0]);
        ok(exchange, "<session><name>" + esc(user[0]) + "</name><key>" + key + "</key><subscriber>"
                + user[3] + "</subscriber></session>");
    }

    private static String topAlbums(Catalogue c, String tag) {
        Map<String, String[]> albums = new LinkedHashMap<>();
        for (String[] track : c.topTracks(tag)) {
            String key = (track[0] + "\t" + track[2]).toLowerCase();
            if (!albums.containsKey(key)) {
                albums.put(key, track);
            }
        }
        StringBuilder xml = new StringBuilder("<topalbums tag=\"" + esc(tag) + "\">");
        int rank = 1;
        for (String[] track : albums.values()) {
            // Albums carry empty mbid and url elements and no image elements, where Last.fm fills
            // in the album and artist page links and cover images.
            xml.append("<album rank=\"").append(rank++).append("\"><name>").append(esc(track[2]))
                    .append("</name><mbid></mbid><url></url><artist><name>").append(esc(track[0]))
                    .append("</name><mbid></mbid><url></url></artist></album>");
        }
        return xml.append("</topalbums>").toString();
    }

    private static void tagInfo(HttpExchange exchange, Catalogue c, String name) throws IOException {
        String[] tag = Catalogue.find(c.tags, name);
        if (tag == null) {
            fail(exchange, 6, "Tag not found");
            return;
        }
        // Reach and taggings are both the count of catalogue tracks carrying the tag, and
        // streamable and the wiki's published time are fixed, instead of Last.fm's figures for the
        // tag.
        ok(exchange, "<tag><name>" + esc(tag[0]) + "</name><url>http://www.last.fm/tag/" + esc(tag[0].replace(' ', '+'))
                + "</url><reach>" + c.topTracks(tag[0]).size() + "</reach><taggings>" + c.topTracks(tag[0]).size()
                + "</taggings><streamable>0</streamable><wiki><published>Mon, 01 Jan 2024 00:00:00 +0000</published><summary>"
                + esc(tag[1]) + "</summary><content>" + esc(tag[2]) + "</content></wiki></tag>");
    }

    /** Loved tracks, recent tracks or friends of the user named by "user". */
    private static void userList(HttpExchange exchange, Catalogue c, String method, Map<String, String> p) throws IOException {
        String[] user = Catalogue.find(c.users, p.get("user"));
        if (user == null) {
            fail(exchange, 6, "User not found");
            return;
        }
        if (method.equals("user.getfriends")) {
            List<String[]> friends = new ArrayList<>();
            for (String name : user[4].split(",")) {
                String[] friend = Catalogue.find(c.users, name.trim());
                if (friend != null) {
                    friends.add(friend);
                }
            }
            StringBuilder xml = new StringBuilder();
            for (String[] friend : page(friends, p)) {
                xml.append("<user><name>").append(esc(friend[0])).append("</name><realname>").append(esc(friend[2]))
                        .append("</realname><url>http://www.last.fm/user/").append(esc(friend[0]))
                        .append("</url><subscriber>").append(friend[3]).append("</subscriber></user>");
            }
            ok(exchange, paged("friends", user[0], friends.size(), p, xml));
            return;
        }
        List<String[]> plays = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (String[] row : method.equals("user.getlovedtracks") ? c.loved : c.recent) {
            if (row[0].equalsIgnoreCase(user[0])) {
                plays.add(method.equals("user.getlovedtracks") ? row
                        : new String[]{row[0], row[1], row[2], String.valueOf(now - Long.parseLong(row[3]) * 3600)});
            }
        }
        Collections.sort(plays, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Long.compare(Long.parseLong(b[3]), Long.parseLong(a[3]));
            }
        });
        StringBuilder xml = new StringBuilder();
        for (String[] play : page(plays, p)) {
            String[] track = Catalogue.find(c.tracks, play[1], play[2]);
            xml.append(trackXml(track != null ? track : new String[]{play[1], play[2], "", "0", "0", "", ""},
                    "<date uts=\"" + play[3] + "\">" + play[3] + "</date>"));
        }
        ok(exchange, paged(method.equals("user.getlovedtracks") ? "lovedtracks" : "recenttracks", user[0], plays.size(), p, xml));
    }

    /** love/unlove a track or remove an album from the library of the session's user. */
    private static void change(HttpExchange exchange, Catalogue c, String method, Map<String, String> p) throws IOException {
        if (!signed(exchange, p)) {
            return;
        }
        String user = c.sessions.get(p.get("sk"));
        if (user == null) {
            fail(exchange, 9, "Invalid session key - Please re-authenticate");
            return;
        }
        String artist = p.get("artist");
        if (method.equals("library.removealbum")) {
            String[] row = Catalogue.find(c.library, user, artist, p.get("album"));
            if (row == null) {
                fail(exchange, 6, "Album not in library");
                return;
            }
            c.library.remove(row);
        } else {
            String[] row = Catalogue.find(c.loved, user, artist, p.get("track"));
            if (method.equals("track.unlove")) {
                if (row == null) {
                    fail(exchange, 6, "Track not loved");
                    return;
                }
                c.loved.remove(row);
            } else if (row == null) {
                if (Catalogue.find(c.tracks, artist, p.get("track")) == null) {
                    fail(exchange, 6, "Track not found");
                    return;
                }
                c.loved.add(new String[]{user, artist, p.get("track"), String.valueOf(System.currentTimeMillis() / 1000)});
            }
        }
        ok(exchange, "");
    }

    // Helpers for every Last.fm service of this server.

    /** Each request's parameters, read once (exchange attributes are shared by all requests). */
    private static final Map<HttpExchange, Map<String, String>> PARAMS = Collections.synchronizedMap(
            new WeakHashMap<HttpExchange, Map<String, String>>());

    /** The call's parameters (form body and query); kept on the exchange, so every service can read them. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> kept = PARAMS.get(exchange);
        if (kept != null) {
            return kept;
        }
        Map<String, String> result = StubServer.query(exchange);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
        }
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        PARAMS.put(exchange, result);
        return result;
    }

    /** True when api_sig signs the other parameters; otherwise answers error 13. */
    static boolean signed(HttpExchange exchange, Map<String, String> p) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("api_sig") && !e.getKey().equals("format") && !e.getKey().equals("callback")) {
                text.append(e.getKey()).append(e.getValue());
            }
        }
        if (StubServer.md5(text + API_SECRET).equals(p.get("api_sig"))) {
            return true;
        }
        fail(exchange, 13, "Invalid method signature supplied");
        return false;
    }

    /** One page of rows by "page" (from 1) and "limit" (50 unless given). */
    static List<String[]> page(List<String[]> rows, Map<String, String> p) {
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 50;
        int from = (Math.max(1, p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1) - 1) * limit;
        return rows.subList(Math.min(from, rows.size()), Math.min(from + limit, rows.size()));
    }

    static String paged(String element, String user, int total, Map<String, String> p, CharSequence items) {
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 50;
        int pages = Math.max(1, (total + limit - 1) / limit);
        return "<" + element + " user=\"" + esc(user) + "\" page=\"" + (p.containsKey("page") ? p.get("page") : "1")
                + "\" perPage=\"" + limit + "\" totalPages=\"" + pages + "\" total=\"" + total + "\">" + items
                + "</" + element + ">";
    }

    static String tracksXml(String element, List<String[]> tracks, Map<String, String> p) {
        StringBuilder xml = new StringBuilder();
        for (String[] track : page(tracks, p)) {
            xml.append(trackXml(track, ""));
        }
        return paged(element, "", tracks.size(), p, xml);
    }

    /** One tracks.tsv row as Last.fm's <track>, with extra elements inside. */
    static String trackXml(String[] track, String extra) {
        // The mbid and url elements are always empty, streamable is always 0 and no image elements
        // are given, whereas Last.fm fills in page links and images for its tracks.
        return "<track><name>" + esc(track[1]) + "</name><duration>" + track[3] + "</duration><listeners>" + track[4]
                + "</listeners><mbid></mbid><url></url><streamable>0</streamable><artist><name>" + esc(track[0])
                + "</name><mbid></mbid><url></url></artist><album>" + esc(track[2]) + "</album>" + extra + "</track>";
    }

    static void ok(HttpExchange exchange, String content) throws IOException {
        StubServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"ok\">" + content + "</lfm>");
    }

    static void fail(HttpExchange exchange, int code, String message) throws IOException {
        StubServer.send(exchange, code == 4 || code == 9 || code == 13 ? 403 : 400, "text/xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"failed\"><error code=\"" + code + "\">"
                        + esc(message) + "</error></lfm>");
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
