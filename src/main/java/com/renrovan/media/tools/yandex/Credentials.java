package com.renrovan.media.tools.yandex;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.yandex.disk.rest.OkHttpClientFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The signed-in Yandex user and the OAuth token the disk requests carry.
 */
public class Credentials extends com.yandex.disk.rest.Credentials {

    public static final String OAUTH_TOKEN_URL = "https://oauth.yandex.ru/token";
    public static final String CLIENT_ID = "YOUR_YANDEX_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_YANDEX_CLIENT_SECRET";

    public Credentials(String user, String token) {
        super(user, token);
    }

    /**
     * Asks Yandex OAuth for a token with the user's login and password (grant_type=password).
     * Call off the main thread. Throws IOException with the service's description when it
     * refuses.
     */
    public static Credentials signIn(String login, String password) throws IOException {
        Request request = new Request.Builder().url(OAUTH_TOKEN_URL)
                .post(new FormEncodingBuilder().add("grant_type", "password").add("username", login)
                        .add("password", password).add("client_id", CLIENT_ID)
                        .add("client_secret", CLIENT_SECRET).build())
                .build();
        Response response = OkHttpClientFactory.makeClient().newCall(request).execute();
        try {
            JSONObject json = new JSONObject(response.body().string());
            if (!response.isSuccessful() || !json.has("access_token"))
                throw new IOException(json.optString("error_description", json.optString("error")));
            return new Credentials(login, json.getString("access_token"));
        } catch (JSONException ex) {
            throw new IOException("HTTP " + response.code(), ex);
        }
    }
}
