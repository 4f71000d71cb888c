package com.renrovan.media.tools;

/**
 * App-wide constants.
 */
public class Const {

    /**
     * VK permissions the app asks for: audio and video lists and adding to them, friends, walls,
     * photos, groups, the audio status broadcast, and a token that does not expire.
     */
    public static final String[] VK_SCOPE = {
            "audio", "video", "friends", "wall", "photos", "groups", "status", "offline"};

    /**
     * search.list by text; format arguments: URL-encoded query (String), page size (int).
     */
    public static final String YOUTUBE_BASE_SEARCH_BY_QUERY_URL =
            "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&q=%s&maxResults=%d&key=YOUR_YOUTUBE_API_KEY";

    /**
     * search.list of videos related to one; format arguments: video id (String), page size (int).
     */
    public static final String YOUTUBE_BASE_SEARCH_BY_RELATED_VIDEO_URL =
            "https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&relatedToVideoId=%s&maxResults=%d&key=YOUR_YOUTUBE_API_KEY";

    /**
     * videos.list with content details (region restrictions); format argument: video id (String).
     */
    public static final String YOUTUBE_BASE_SEARCH_VIDEO_DETAILS_URL =
            "https://www.googleapis.com/youtube/v3/videos?part=contentDetails&id=%s&key=YOUR_YOUTUBE_API_KEY";

    /**
     * Last.fm web service credentials (lastfm-java calls and mobile-session auth).
     */
    public static final String LASTFM_API_KEY = "YOUR_LASTFM_API_KEY";
    public static final String LASTFM_API_SECRET = "YOUR_LASTFM_API_SECRET";

    /**
     * A Last.fm tag's page; format argument: the URL-encoded tag.
     */
    public static final String LASTFM_TAG_URL = "http://www.last.fm/tag/%s";

    /**
     * zaycev.net track search (format arguments: URL-encoded query, token) and a found track's
     * stream link (track id, token).
     */
    public static final String ZAYCEV_SEARCH_URL = "http://zaycev.net/external/search?query=%s&page=1&access_token=%s";
    public static final String ZAYCEV_PLAY_URL = "http://zaycev.net/external/track/%d/play?access_token=%s";

    /**
     * lyrics.ovh's lyrics of a track, answered as {"lyrics": "..."} (or {"error": "..."} when it has
     * none); format arguments: artist, title (String, each encoded as a URL path segment).
     */
    public static final String LYRICS_URL = "https://api.lyrics.ovh/v1/%s/%s";

    /**
     * The update description JSON read by the update check (see updater.UpdateJsonParser).
     */
    public static final String UPDATE_URL = "http://media.example/android/update/abcmusic/update.php";

    /**
     * Radio Browser (radio-browser.info), a public radio station directory: the stations of one
     * country; format argument: ISO 3166-1 country code (String). A JSON array of stations
     * (name, url, url_resolved, countrycode, ...).
     */
    public static final String RADIO_STATIONS_BY_COUNTRY_URL =
            "https://de1.api.radio-browser.info/json/stations/bycountrycodeexact/%s";

    /**
     * Radio Browser: every country code with its number of stations, a JSON array of
     * {"name": code, "stationcount": n}.
     */
    public static final String RADIO_COUNTRY_CODES_URL = "https://de1.api.radio-browser.info/json/countrycodes";

    /**
     * Spaces music and video search; format argument: URL-encoded query (String). A JSON object
     * {"tracks": [{"artist", "title", "url", "adult"}], "videos": [{"title", "adult",
     * "links": [{"url", "type", "description"}]}]}.
     */
    public static final String SPACES_SEARCH_URL = "http://spaces.ru/api/search/?q=%s";
}
