// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/** An OAuth access token, stored as one JSON string in the app's default SharedPreferences. */
public class VKAccessToken {

    public final String accessToken;
    public final String userId;
    /** Lifetime in seconds; 0 means the token does not expire. */
    private final int expiresIn;
    /** Creation time in milliseconds. */
    private final long created;

    public VKAccessToken(String accessToken, String userId, int expiresIn) {
        this(accessToken, userId, expiresIn, System.currentTimeMillis());
    }

    private VKAccessToken(String accessToken, String userId, int expiresIn, long created) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.expiresIn = expiresIn;
        this.created = created;
    }

    boolean isExpired() {
        return expiresIn > 0 && System.currentTimeMillis() > created + expiresIn * 1000L;
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", accessToken);
            json.put("user_id", userId);
            json.put("expires_in", expiresIn);
            json.put("created", created);
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which these fields cannot hold.
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, json.toString())
                .apply();
    }

    /** Returns the token saved under key, or null if there is none or it cannot be read. */
    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            return new VKAccessToken(json.getString("access_token"), json.optString("user_id", null),
                    json.optInt("expires_in"), json.optLong("created"));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void removeTokenAtKey(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(key)
                .apply();
    }
}
