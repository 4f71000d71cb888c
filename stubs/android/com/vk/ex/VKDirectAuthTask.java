// Stand-in for the app's com.vk.ex extension of the VK SDK, written for this project; not the original code.
package com.vk.ex;

import android.net.Uri;
import android.os.AsyncTask;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;
import com.vk.sdk.util.VKUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Gets a token with the user's login and password: execute(username, password). A token goes to
 * onReceiveNewToken, an error answer from VK to onFail (ERROR_DIRECT_AUTH), and a network
 * failure or an unreadable answer to onReceiveNewToken(null).
 */
public class VKDirectAuthTask extends AsyncTask<String, Void, VKAccessToken> {

    /** Should match the app's Const.VK_SCOPE. */
    private static final String SCOPE = "friends,photos,audio,video,status,wall,offline";

    public interface OnDirectVKAuthExistsListener {

        void onReceiveNewToken(VKAccessToken newToken);

        void onFail(VKError error);
    }

    private OnDirectVKAuthExistsListener mListener;
    private VKError mError;

    public void setOnDirectVKExistsListener(OnDirectVKAuthExistsListener listener) {
        mListener = listener;
    }

    @Override
    protected VKAccessToken doInBackground(String... credentials) {
        String url = Uri.parse("https://oauth.vk.com/token").buildUpon()
                .appendQueryParameter("grant_type", "password")
                .appendQueryParameter("client_id", "YOUR_VK_APP_ID")
                .appendQueryParameter("client_secret", "YOUR_VK_APP_SECRET")
                .appendQueryParameter("username", credentials[0])
                .appendQueryParameter("password", credentials[1])
                .appendQueryParameter("scope", SCOPE)
                .build().toString();
        try {
            JSONObject json = new JSONObject(VKUtil.httpGet(url));
            String accessToken = json.optString("access_token", null);
            if (accessToken != null) {
                return new VKAccessToken(accessToken, json.optString("user_id", null), json.optInt("expires_in"));
            }
            mError = new VKError(VKApiConstEx.ERROR_DIRECT_AUTH);
            mError.errorMessage = json.optString("error_description", json.optString("error"));
        } catch (IOException | JSONException e) {
            // Reported as a null token.
        }
        return null;
    }

    @Override
    protected void onPostExecute(VKAccessToken token) {
        if (mListener == null) {
            return;
        }
        if (mError != null) {
            mListener.onFail(mError);
        } else {
            mListener.onReceiveNewToken(token);
        }
    }
}
