// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.sdk.api.VKError;

/**
 * Shows the VK OAuth page and waits for the redirect to blank.html. Its fragment carries either
 * access_token, user_id and expires_in, or error and error_description. Leaving the page without
 * a redirect counts as canceled. The outcome goes to the VKSdkListener through VKSdk.
 */
public class VKOpenAuthActivity extends Activity {

    static final String EXTRA_URL = "url";
    static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url.startsWith(REDIRECT_URL)) {
                    view.stopLoading();
                    onRedirect(url);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    private void onRedirect(String url) {
        if (mDone) {
            return;
        }
        mDone = true;
        // The values come in the fragment (or, for some errors, the query); reading them as a
        // query string lets Uri decode them.
        int start = url.indexOf('#');
        if (start < 0) {
            start = url.indexOf('?');
        }
        Uri values = Uri.parse(REDIRECT_URL + "?" + (start < 0 ? "" : url.substring(start + 1)));
        String accessToken = values.getQueryParameter("access_token");
        if (accessToken != null) {
            int expiresIn;
            try {
                expiresIn = Integer.parseInt(values.getQueryParameter("expires_in"));
            } catch (NumberFormatException e) {
                expiresIn = 0;
            }
            VKSdk.deliverAuthResult(new VKAccessToken(accessToken, values.getQueryParameter("user_id"), expiresIn), null);
        } else {
            VKError error = new VKError(VKError.VK_AUTH_FAILED);
            String description = values.getQueryParameter("error_description");
            error.errorMessage = description != null ? description : values.getQueryParameter("error");
            VKSdk.deliverAuthResult(null, error);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (!mDone && isFinishing()) {
            mDone = true;
            VKSdk.deliverAuthResult(null, new VKError(VKError.VK_CANCELED));
        }
        super.onDestroy();
    }
}
