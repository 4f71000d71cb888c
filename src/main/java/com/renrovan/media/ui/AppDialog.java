package com.renrovan.media.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's dialog: callers set its content view and wire its buttons themselves.
 */
public class AppDialog extends Dialog {

    public AppDialog(Context context) {
        super(context);
    }
}
