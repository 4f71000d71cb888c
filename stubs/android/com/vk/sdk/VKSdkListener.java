// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

/** Receives the authorization and captcha events of VKSdk. */
public interface VKSdkListener {

    void onCaptchaError(VKError captchaError);

    void onTokenExpired(VKAccessToken expiredToken);

    void onAccessDenied(VKError authorizationError);

    void onReceiveNewToken(VKAccessToken newToken);
}
