// Stand-in for Google Analytics v4 (com.google.android.gms.analytics), written for this project.
// It is not the real library: it records and sends nothing.
package com.google.android.gms.analytics;

public final class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
