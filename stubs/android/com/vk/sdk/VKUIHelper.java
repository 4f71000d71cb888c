// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

/** Keeps the activity in front, which VKSdk and VKCaptchaDialog use to show their UI. */
public class VKUIHelper {

    private static Activity sTopActivity;

    public static void onResume(Activity activity) {
        sTopActivity = activity;
        VKSdk.startPendingAuthorization(activity);
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity == activity) {
            sTopActivity = null;
        }
    }

    /**
     * A result arrives just before its activity comes back to the front, so that activity
     * becomes the current one. VKOpenAuthActivity reports its outcome to the VKSdkListener
     * itself and is not started for a result, so there is nothing else to pass on.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        sTopActivity = activity;
    }

    public static Activity getTopActivity() {
        return sTopActivity;
    }
}
