// Stand-in for the app store's billing service, which the code does not name; written for this project. It takes no payment.
package com.renrovan.stub.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers every purchase as unpaid, on the main looper, as a store answers after its own dialog.
 */
public class Billing {

    public interface OnPurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    public Billing(Context context) {
    }

    public void purchase(final String productId, final OnPurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(productId, false);
            }
        });
    }
}
