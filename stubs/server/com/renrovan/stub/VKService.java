/*
 * Stand-in for VK's OAuth (oauth.vk.com, the password grant), its API (api.vk.com/method/...,
 * answered as VK's JSON) and its photo host (pp.userapi.com), written for this project from the
 * calls the app makes. Its users, with their friends, audio, videos, walls and photos, come from
 * data/vk/users.json; adding audio or videos and the audio broadcast change its state.
 */
package com.renrovan.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

final class VKService implements StubServer.Service {

    /** A write (audio.add, video.add) this soon after the token's previous one needs a captcha. */
    private static final long FLOOD_MILLIS = 10000;

    private JSONArray mUsers;
    /** Issued tokens and their users. */
    private final Map<String, Integer> mTokens = new HashMap<>();
    private final Map<String, Long> mLastWrite = new HashMap<>();
    /** Open captchas and the token each was given to. The picture shows its sid, the answer. */
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Map<Integer, JSONObject> mBroadcasts = new HashMap<>();
    private final Random mRandom = new Random();

    @Override
    public synchronized boolean handle(HttpExchange exchange, String path) throws IOException {
        try {
            if (mUsers == null) {
                mUsers = new JSONObject(StubServer.data("vk/users.json")).getJSONArray("users");
            }
            if (path.equals("/token")) {
                token(exchange, StubServer.query(exchange));
            } else if (path.startsWith("/method/")) {
                Object result = method(path.substring(8), StubServer.query(exchange));
                StubServer.send(exchange, 200, "application/json", result instanceof ApiError
                        ? ((ApiError) result).json.toString() : new JSONObject().put("response", result).toString());
            } else if (path.startsWith("/photo/")) {
                photo(exchange, path);
            } else {
                return false;
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return true;
    }

    private void token(HttpExchange exchange, Map<String, String> q) throws IOException, JSONException {
        for (int i = 0; i < mUsers.length(); i++) {
            JSONObject user = mUsers.getJSONObject(i);
            if ("password".equals(q.get("grant_type")) && user.getString("login").equals(q.get("username"))
                    && user.getString("password").equals(q.get("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                mTokens.put(token, user.getInt("id"));
                StubServer.send(exchange, 200, "application/json", new JSONObject().put("access_token", token)
                        .put("expires_in", 0).put("user_id", user.getInt("id")).toString());
                return;
            }
        }
        StubServer.send(exchange, 401, "application/json", new JSONObject().put("error", "invalid_client")
                .put("error_description", "Username or password is incorrect").toString());
    }

    private Object method(String name, Map<String, String> q) throws JSONException {
        String token = q.get("access_token");
        Integer me = token == null ? null : mTokens.get(token);
        if (me == null) {
            return new ApiError(5, "User authorization failed: invalid access_token");
        }
        int owner = q.containsKey("owner_id") ? Integer.parseInt(q.get("owner_id"))
                : q.containsKey("user_id") ? Integer.parseInt(q.get("user_id")) : me;
        JSONObject user = user(owner);
        if (user == null && !name.equals("audio.search") && !name.equals("audio.getPopular")) {
            return new ApiError(113, "Invalid user id");
        }
        List<JSONObject> items = new ArrayList<>();
        switch (name) {
            case "friends.get":
                JSONArray ids = user.getJSONArray("friends");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject friend = user(ids.getInt(i));
                    items.add(new JSONObject().put("id", friend.getInt("id"))
                            .put("first_name", friend.getString("first_name")).put("last_name", friend.getString("last_name")));
                }
                return page(items, q);
            case "audio.get":
                return page(audio(user), q);
            case "audio.search":
            case "audio.getPopular":
                for (int i = 0; i < mUsers.length(); i++) {
                    for (JSONObject audio : audio(mUsers.getJSONObject(i))) {
                        if (name.equals("audio.getPopular") ? !q.containsKey("genre_id")
                                || q.get("genre_id").equals(audio.optString("genre_id")) : matches(audio, q.get("q"))) {
                            items.add(audio);
                        }
                    }
                }
                if (name.equals("audio.search")) {
                    return page(items, q);
                }
                Collections.sort(items, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return b.optInt("plays") - a.optInt("plays");
                    }
                });
                return page(items, q).getJSONArray("items");
            case "audio.add":
            case "video.add":
                boolean audio = name.equals("audio.add");
                String id = q.get(audio ? "audio_id" : "video_id");
                JSONObject found = find(user.getJSONArray(audio ? "audio" : "video"), id);
                if (found == null) {
                    return new ApiError(100, "One of the parameters specified was missing or invalid: " + (audio ? "audio_id" : "video_id"));
                }
                ApiError captcha = captcha(token, q);
                if (captcha != null) {
                    return captcha;
                }
                JSONArray mine = user(me).getJSONArray(audio ? "audio" : "video");
                int newId = 1;
                for (int i = 0; i < mine.length(); i++) {
                    newId = Math.max(newId, mine.getJSONObject(i).getInt("id") + 1);
                }
                mine.put(new JSONObject(found.toString()).put("id", newId));
                return audio ? newId : 1;
            case "audio.setBroadcast":
                String[] pair = String.valueOf(q.get("audio")).split("_");
                JSONObject playing = pair.length == 2 && user(Integer.parseInt(pair[0])) != null
                        ? find(user(Integer.parseInt(pair[0])).getJSONArray("audio"), pair[1]) : null;
                if (playing == null) {
                    mBroadcasts.remove(me);
                } else {
                    mBroadcasts.put(me, toAudio(Integer.parseInt(pair[0]), playing));
                }
                return new JSONArray().put(me);
            case "status.get":
                JSONObject status = new JSONObject().put("text", "");
                return mBroadcasts.containsKey(owner) ? status.put("audio", mBroadcasts.get(owner)) : status;
            case "video.get":
                JSONArray videos = user.getJSONArray("video");
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject video = new JSONObject(videos.getJSONObject(i).toString()).put("owner_id", owner);
                    items.add(video.put("player", "https://vk.com/video_ext.php?oid=" + owner + "&id=" + video.getInt("id")));
                }
                return page(items, q);
            case "wall.get":
                JSONArray posts = user.getJSONArray("wall");
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject post = posts.getJSONObject(i);
                    JSONArray attachments = new JSONArray();
                    JSONArray refs = post.getJSONArray("audio");
                    for (int j = 0; j < refs.length(); j++) {
                        int from = refs.getJSONArray(j).getInt(0);
                        JSONObject attached = find(user(from).getJSONArray("audio"), refs.getJSONArray(j).getString(1));
                        attachments.put(new JSONObject().put("type", "audio").put("audio", toAudio(from, attached)));
                    }
                    items.add(new JSONObject().put("id", post.getInt("id")).put("owner_id", owner).put("from_id", owner)
                            .put("text", post.getString("text")).put("attachments", attachments));
                }
                return page(items, q);
            case "photos.getAll":
                JSONArray photos = user.getJSONArray("photos");
                for (int i = 0; i < photos.length(); i++) {
                    String url = "https://pp.userapi.com/photo/" + owner + "_" + photos.getString(i) + ".png";
                    items.add(new JSONObject().put("id", i + 1).put("owner_id", owner).put("text", photos.getString(i))
                            .put("photo_130", url + "?size=130").put("photo_604", url + "?size=604"));
                }
                return page(items, q);
            default:
                return new ApiError(3, "Unknown method passed");
        }
    }

    /** Flood control: null when the write may go on, else the captcha error to answer with. */
    private ApiError captcha(String token, Map<String, String> q) throws JSONException {
        String sid = q.get("captcha_sid");
        boolean solved = sid != null && token.equals(mCaptchas.remove(sid)) && sid.equals(q.get("captcha_key"));
        long now = System.currentTimeMillis();
        Long last = mLastWrite.get(token);
        if (!solved && last != null && now - last < FLOOD_MILLIS) {
            sid = String.valueOf(100000 + mRandom.nextInt(900000));
            mCaptchas.put(sid, token);
            ApiError error = new ApiError(14, "Captcha needed");
            error.json.getJSONObject("error").put("captcha_sid", sid)
                    .put("captcha_img", "https://api.vk.com/captcha.php?sid=" + sid);
            return error;
        }
        mLastWrite.put(token, now);
        return null;
    }

    /** Every word of the query is in the artist or title. */
    private static boolean matches(JSONObject audio, String query) {
        String text = (audio.optString("artist") + " " + audio.optString("title")).toLowerCase(Locale.ROOT);
        for (String word : String.valueOf(query).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return query != null;
    }

    /** {"count": all, "items": the offset/count page}. */
    private static JSONObject page(List<JSONObject> items, Map<String, String> q) throws JSONException {
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 100;
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + count; i++) {
            page.put(items.get(i));
        }
        return new JSONObject().put("count", items.size()).put("items", page);
    }

    private JSONObject user(int id) throws JSONException {
        for (int i = 0; i < mUsers.length(); i++) {
            if (mUsers.getJSONObject(i).getInt("id") == id) {
                return mUsers.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).getInt("id")).equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static List<JSONObject> audio(JSONObject user) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray list = user.getJSONArray("audio");
        for (int i = 0; i < list.length(); i++) {
            result.add(toAudio(user.getInt("id"), list.getJSONObject(i)));
        }
        return result;
    }

    /**
     * VK's audio object; the stream is VK's own copy among the media host's audio files (which all
     * last the 2 seconds of its one MP3, as the data says), the cover one of VK's photos.
     */
    private static JSONObject toAudio(int owner, JSONObject audio) throws JSONException {
        return new JSONObject().put("id", audio.getInt("id")).put("owner_id", owner)
                .put("artist", audio.getString("artist")).put("title", audio.getString("title"))
                .put("duration", audio.getInt("duration")).put("genre_id", audio.getInt("genre_id"))
                .put("plays", audio.getInt("plays"))
                .put("url", "http://media.example/audio/vk-" + audio.getString("file") + ".mp3")
                .put("album", new JSONObject().put("thumb", new JSONObject().put("photo_300",
                        "https://pp.userapi.com/photo/cover_" + audio.getString("file") + ".png?size=300")));
    }

    /** A square of one colour, picked by the photo's name, as big as the size asked for. */
    private static void photo(HttpExchange exchange, String path) throws IOException {
        String size = StubServer.query(exchange).get("size");
        int side = size == null ? 604 : Integer.parseInt(size);
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, out.size());
        try (OutputStream body = exchange.getResponseBody()) {
            out.writeTo(body);
        }
    }

    private static final class ApiError {
        final JSONObject json;

        ApiError(int code, String message) throws JSONException {
            json = new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
        }
    }
}
