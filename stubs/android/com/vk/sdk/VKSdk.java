// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vk.sdk.api.VKError;

/** Holds the listener, app id and token set by initialize, and starts the OAuth web view. */
public class VKSdk {

    private static VKSdk sInstance;
    /** Authorization URL waiting for an activity to be resumed (see VKUIHelper.onResume). */
    private static String sPendingAuthUrl;

    private final VKSdkListener mListener;
    private final String mAppId;
    private VKAccessToken mAccessToken;

    private VKSdk(VKSdkListener listener, String appId, VKAccessToken token) {
        mListener = listener;
        mAppId = appId;
        mAccessToken = token;
    }

    public static void initialize(VKSdkListener listener, String appId) {
        initialize(listener, appId, null);
    }

    public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
        sInstance = new VKSdk(listener, appId, token);
        if (token != null && token.isExpired() && listener != null) {
            listener.onTokenExpired(token);
        }
    }

    /** Returns null until initialize has been called. */
    public static VKSdk instance() {
        return sInstance;
    }

    public static VKAccessToken getAccessToken() {
        return sInstance == null ? null : sInstance.mAccessToken;
    }

    public static VKSdkListener getListener() {
        return sInstance == null ? null : sInstance.mListener;
    }

    public static void authorize(String... scope) {
        authorize(scope, false, false);
    }

    /**
     * Opens the VK OAuth page in VKOpenAuthActivity. With revoke VK asks for the permissions
     * again. forceOAuth changes nothing: this stand-in only has the web view flow. Does nothing
     * before initialize.
     */
    public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
        if (sInstance == null) {
            return;
        }
        Uri.Builder builder = Uri.parse("https://oauth.vk.com/authorize").buildUpon()
                .appendQueryParameter("client_id", sInstance.mAppId)
                .appendQueryParameter("scope", TextUtils.join(",", scope))
                .appendQueryParameter("redirect_uri", VKOpenAuthActivity.REDIRECT_URL)
                .appendQueryParameter("display", "mobile")
                .appendQueryParameter("response_type", "token");
        if (revoke) {
            builder.appendQueryParameter("revoke", "1");
        }
        String url = builder.build().toString();
        Activity activity = VKUIHelper.getTopActivity();
        if (activity == null) {
            sPendingAuthUrl = url;
        } else {
            startAuthActivity(activity, url);
        }
    }

    static void startPendingAuthorization(Activity activity) {
        if (sPendingAuthUrl != null) {
            String url = sPendingAuthUrl;
            sPendingAuthUrl = null;
            startAuthActivity(activity, url);
        }
    }

    private static void startAuthActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, VKOpenAuthActivity.class);
        intent.putExtra(VKOpenAuthActivity.EXTRA_URL, url);
        activity.startActivity(intent);
    }

    /** Called by VKOpenAuthActivity with either a new token or the error that ended it. */
    static void deliverAuthResult(VKAccessToken token, VKError error) {
        if (sInstance == null) {
            return;
        }
        if (token != null) {
            sInstance.mAccessToken = token;
        }
        if (sInstance.mListener == null) {
            return;
        }
        if (token != null) {
            sInstance.mListener.onReceiveNewToken(token);
        } else {
            sInstance.mListener.onAccessDenied(error);
        }
    }
}
