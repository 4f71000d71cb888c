// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

/**
 * Asks for the answer to a captcha error (the image is given as its URL) on the current activity.
 * OK repeats the failed request with captcha_sid and captcha_key; Cancel, or having no activity
 * to show it on, reports the request as canceled.
 */
public class VKCaptchaDialog {

    private final VKError mError;

    public VKCaptchaDialog(VKError error) {
        mError = error;
    }

    public void show() {
        final VKRequest request = mError.request;
        Activity activity = VKUIHelper.getTopActivity();
        if (activity == null) {
            request.cancel();
            return;
        }
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Captcha")
                .setMessage(mError.captchaImg)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VKParameters params = request.getParameters();
                        params.put("captcha_sid", mError.captchaSid);
                        params.put("captcha_key", input.getText().toString());
                        request.repeat();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }
}
