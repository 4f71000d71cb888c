/*
 * Stand-in for the search and info methods of Last.fm's web service API 2.0 (host
 * ws.audioscrobbler.com, after LastFMService, which checks the API key and reads the parameters):
 * track.search, album.search, artist.search, artist.getInfo, album.getInfo and track.getShouts,
 * answered as Last.fm's XML from LastFMService's catalogue, the shouts in
 * stubs/server/data/lastfm/shouts.tsv and the artist images in stubs/server/data/lastfm/images
 * (served by LastFMImageService).
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class LastFMSearchService implements StubServer.Service {

    @Override
    public boolean handle(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith("/2.0")) {
            return false;
        }
        Map<String, String> p = LastFMService.params(exchange);
        String method = String.valueOf(p.get("method")).toLowerCase();
        LastFMService.Catalogue c = LastFMService.catalogue();
        synchronized (c) {
            switch (method) {
                case "track.search":
                    trackSearch(exchange, c, p);
                    break;
                case "album.search":
                    albumSearch(exchange, c, p);
                    break;
                case "artist.search":
                    artistSearch(exchange, c, p);
                    break;
                case "artist.getinfo":
                    artistInfo(exchange, c, p.get("artist"));
                    break;
                case "album.getinfo":
                    albumInfo(exchange, c, p.get("artist"), p.get("album"));
                    break;
                case "track.getshouts":
                    shouts(exchange, c, p);
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /** True when every word of the query is in one of the texts (ignoring case); punctuation alone is no word. */
    static boolean matches(String query, String... texts) {
        String all = String.join(" ", texts).toLowerCase(Locale.ROOT);
        for (String word : String.valueOf(query).toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.matches("\\p{Punct}*") && !all.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Tracks whose artist, name and album hold the words of "track" (and "artist" when given). */
    private static void trackSearch(HttpExchange exchange, LastFMService.Catalogue c, Map<String, String> p) throws IOException {
        List<String[]> found = new ArrayList<>();
        for (String[] track : c.topTracks(null)) {
            if (matches(p.get("track"), track[0], track[1], track[2])
                    && (p.get("artist") == null || matches(p.get("artist"), track[0]))) {
                found.add(track);
            }
        }
        StringBuilder xml = new StringBuilder();
        for (String[] track : LastFMService.page(found, p)) {
            xml.append(LastFMService.trackXml(track, ""));
        }
        LastFMService.ok(exchange, results(p.get("track"), "trackmatches", found.size(), xml));
    }

    /** Albums (the catalogue's artist and album pairs) whose names hold the words of "album". */
    private static void albumSearch(HttpExchange exchange, LastFMService.Catalogue c, Map<String, String> p) throws IOException {
        List<String[]> found = new ArrayList<>();
        for (String[] track : albums(c).values()) {
            if (matches(p.get("album"), track[0], track[2])) {
                found.add(track);
            }
        }
        StringBuilder xml = new StringBuilder();
        for (String[] track : LastFMService.page(found, p)) {
            // url and mbid stay empty and no image element is given, where Last.fm fills in the
            // album's page URL and its images.
            xml.append("<album><name>").append(LastFMService.esc(track[2])).append("</name><artist>")
                    .append(LastFMService.esc(track[0])).append("</artist><url></url><streamable>0</streamable><mbid></mbid></album>");
        }
        LastFMService.ok(exchange, results(p.get("album"), "albummatches", found.size(), xml));
    }

    /** Each album's most listened track, most listened albums first. */
    private static Map<String, String[]> albums(LastFMService.Catalogue c) {
        Map<String, String[]> albums = new LinkedHashMap<>();
        for (String[] track : c.topTracks(null)) {
            String key = (track[0] + "\t" + track[2]).toLowerCase(Locale.ROOT);
            if (!albums.containsKey(key)) {
                albums.put(key, track);
            }
        }
        return albums;
    }

    private static void artistSearch(HttpExchange exchange, LastFMService.Catalogue c, Map<String, String> p) throws IOException {
        List<String[]> found = new ArrayList<>();
        for (String[] artist : c.artists) {
            if (matches(p.get("artist"), artist[0])) {
                found.add(artist);
            }
        }
        Collections.sort(found, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1]));
            }
        });
        StringBuilder xml = new StringBuilder();
        for (String[] artist : LastFMService.page(found, p)) {
            // url stays empty here, where Last.fm gives the artist's page URL.
            xml.append("<artist><name>").append(LastFMService.esc(artist[0])).append("</name><listeners>")
                    .append(artist[1]).append("</listeners><mbid></mbid><url></url><streamable>0</streamable>")
                    .append(images(artist[0])).append("</artist>");
        }
        LastFMService.ok(exchange, results(p.get("artist"), "artistmatches", found.size(), xml));
    }

    private static String results(String query, String element, int total, CharSequence items) {
        // Only totalResults is given here, without the xmlns:opensearch declaration; Last.fm's
        // results also carry opensearch:Query, startIndex and itemsPerPage.
        return "<results for=\"" + LastFMService.esc(query) + "\"><opensearch:totalResults>" + total
                + "</opensearch:totalResults><" + element + ">" + items + "</" + element + "></results>";
    }

    private static void artistInfo(HttpExchange exchange, LastFMService.Catalogue c, String name) throws IOException {
        String[] artist = LastFMService.Catalogue.find(c.artists, name);
        if (artist == null) {
            LastFMService.fail(exchange, 6, "The artist you supplied could not be found");
            return;
        }
        String bio = LastFMService.esc(artist[2]);
        // The bio's published date is fixed and url is empty, and playcount, similar artists and
        // tags are left out; Last.fm gives the bio's own date, the artist's page URL and those
        // elements.
        LastFMService.ok(exchange, "<artist><name>" + LastFMService.esc(artist[0]) + "</name><mbid></mbid><url></url>"
                + images(artist[0]) + "<streamable>0</streamable><stats><listeners>" + artist[1]
                + "</listeners></stats><bio><published>Mon, 01 Jan 2024 00:00:00 +0000</published><summary>" + bio + "</summary><content>" + bio + "</content></bio></artist>");
    }

    private static void albumInfo(HttpExchange exchange, LastFMService.Catalogue c, String artist, String album) throws IOException {
        StringBuilder tracks = new StringBuilder();
        long listeners = 0;
        String[] first = null;
        for (String[] track : c.tracks) {
            if (track[0].equalsIgnoreCase(String.valueOf(artist)) && track[2].equalsIgnoreCase(String.valueOf(album))) {
                first = first == null ? track : first;
                listeners += Long.parseLong(track[4]);
                tracks.append(LastFMService.trackXml(track, ""));
            }
        }
        if (first == null) {
            LastFMService.fail(exchange, 6, "Album not found");
            return;
        }
        // listeners is the sum of the album's tracks' listeners, and no playcount or image is
        // given; Last.fm reports the album's own listeners and playcount along with its images.
        LastFMService.ok(exchange, "<album><name>" + LastFMService.esc(first[2]) + "</name><artist>"
                + LastFMService.esc(first[0]) + "</artist><mbid></mbid><url></url><listeners>"
                + listeners + "</listeners><tracks>" + tracks + "</tracks></album>");
    }

    /** The track's shouts from shouts.tsv (artist, track, author, unix time, text), newest first. */
    private static void shouts(HttpExchange exchange, LastFMService.Catalogue c, Map<String, String> p) throws IOException {
        String[] track = LastFMService.Catalogue.find(c.tracks, p.get("artist"), p.get("track"));
        if (track == null) {
            LastFMService.fail(exchange, 6, "Track not found");
            return;
        }
        List<String[]> found = new ArrayList<>();
        for (String line : StubServer.data("lastfm/shouts.tsv").split("\n")) {
            String[] shout = line.replace("\r", "").split("\t", -1);
            if (!line.startsWith("#") && shout.length == 5 && LastFMService.Catalogue.matches(shout, track[0], track[1])) {
                found.add(shout);
            }
        }
        Collections.sort(found, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Long.compare(Long.parseLong(b[3]), Long.parseLong(a[3]));
            }
        });
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder();
        for (String[] shout : LastFMService.page(found, p)) {
            xml.append("<shout><body>").append(LastFMService.esc(shout[4])).append("</body><author>")
                    .append(LastFMService.esc(shout[2])).append("</author><date>")
                    .append(format.format(new Date(Long.parseLong(shout[3]) * 1000))).append("</date></shout>");
        }
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : 50;
        LastFMService.ok(exchange, "<shouts artist=\"" + LastFMService.esc(track[0]) + "\" track=\""
                + LastFMService.esc(track[1]) + "\" page=\"" + (p.containsKey("page") ? p.get("page") : "1")
                + "\" perPage=\"" + limit + "\" totalPages=\"" + Math.max(1, (found.size() + limit - 1) / limit)
                + "\" total=\"" + found.size() + "\">" + xml + "</shouts>");
    }

    /** The artist's image elements when images/<artist name in lower case, spaces as '-'>.png exists. */
    private static String images(String artist) {
        String file = artist.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + ".png";
        if (!imageFile(file).isFile()) {
            return "";
        }
        // Both sizes point to the same 300x300 path and small and medium are absent; Last.fm gives
        // each image size its own path.
        String url = "https://" + LastFMImageService.HOST + "/i/u/300x300/" + file;
        return "<image size=\"large\">" + url + "</image><image size=\"extralarge\">" + url + "</image>";
    }

    static File imageFile(String name) {
        return new File(new File(System.getProperty("stub.data", "stubs/server/data"), "lastfm/images"), name);
    }
}
