// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.util.VKUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A call of one VK API method. It runs on a background thread and reports to its listener on
 * the main thread. A captcha error (14) goes to the VKSdkListener instead, if VKSdk has one.
 * Started off the main thread, it returns only after its listener has run.
 */
public class VKRequest {

    private static final String API_VERSION = "5.21";
    private static final int CAPTCHA_ERROR = 14;

    private final String mMethod;
    private final VKParameters mParameters;
    /** The listener of this request, as the SDK has it. */
    public VKRequestListener requestListener;
    private volatile CountDownLatch mDelivered;

    public VKRequest(String method, VKParameters parameters) {
        mMethod = method;
        mParameters = parameters != null ? parameters : new VKParameters();
    }

    public VKParameters getParameters() {
        return mParameters;
    }

    public void setRequestListener(VKRequestListener listener) {
        requestListener = listener;
    }

    public void executeWithListener(VKRequestListener listener) {
        requestListener = listener;
        start();
    }

    /** Sends the request again, with the current parameters and listener. */
    public void repeat() {
        start();
    }

    /** Reports the request to its listener as canceled (VKError.VK_CANCELED). */
    public void cancel() {
        deliver(null, newError(VKError.VK_CANCELED, null));
    }

    private void start() {
        Uri.Builder builder = Uri.parse("https://api.vk.com/method/" + mMethod).buildUpon();
        for (Map.Entry<String, Object> entry : mParameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        VKAccessToken token = VKSdk.getAccessToken();
        if (token != null) {
            builder.appendQueryParameter("access_token", token.accessToken);
        }
        builder.appendQueryParameter("v", API_VERSION);
        final String url = builder.build().toString();
        boolean wait = Looper.myLooper() != Looper.getMainLooper();
        mDelivered = wait ? new CountDownLatch(1) : null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(VKUtil.httpGet(url));
                    JSONObject apiError = json.optJSONObject("error");
                    if (apiError == null) {
                        deliver(new VKResponse(json), null);
                    } else {
                        VKError error = newError(apiError.optInt("error_code"), apiError.optString("error_msg"));
                        error.captchaSid = apiError.optString("captcha_sid", null);
                        error.captchaImg = apiError.optString("captcha_img", null);
                        deliver(null, error);
                    }
                } catch (IOException | JSONException e) {
                    deliver(null, newError(VKError.VK_REQUEST_FAILED, e.getMessage()));
                }
            }
        }).start();
        try {
            if (wait) {
                mDelivered.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private VKError newError(int errorCode, String errorMessage) {
        VKError error = new VKError(errorCode);
        error.errorMessage = errorMessage;
        error.request = this;
        return error;
    }

    private void deliver(final VKResponse response, final VKError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKSdkListener sdkListener = VKSdk.getListener();
                if (error != null && error.errorCode == CAPTCHA_ERROR && sdkListener != null) {
                    sdkListener.onCaptchaError(error);
                } else if (requestListener != null) {
                    if (error != null) {
                        requestListener.onError(error);
                    } else {
                        requestListener.onComplete(response);
                    }
                }
                CountDownLatch delivered = mDelivered;
                if (delivered != null) {
                    delivered.countDown();
                }
            }
        });
    }

    /** Callbacks of a request, called on the main thread. Both do nothing by default. */
    public abstract static class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
