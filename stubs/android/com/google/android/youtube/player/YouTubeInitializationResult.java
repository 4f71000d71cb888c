// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), written for
// this project. It is not the real library: the stand-in service is always available.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS;

    /** No value of this stand-in can be fixed by the user. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A plain dialog naming this result; requestCode is not used. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(toString())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
