package com.renrovan.media;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.renrovan.media.fragments.NavigationDrawerFragment;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server, starting the main screen and letting loads finish.
 */
final class Screens {

    static {
        try {
            StubServer.start();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private Screens() {
    }

    /** Runs the main looper for ms milliseconds of its clock while background work goes on. */
    static void settle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts MainActivity with the drawer already learned, so it stays closed. */
    static ActivityController<MainActivity> buildMain() {
        SettingsManager.setValue(RuntimeEnvironment.getApplication(), SettingsManager.TAG_USER_LEARNED_DRAWER, true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts MainActivity and lets the start finish. */
    static MainActivity startMain() {
        MainActivity activity = buildMain().get();
        settle(4000);
        return activity;
    }

    static NavigationDrawerFragment drawer(MainActivity activity) {
        return (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until done holds, for at most 30 s of its clock. */
    static void settleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            settle(100);
        }
    }

    /** Signs the app in to Last.fm sync as this user (the sign-in itself runs where the app starts it). */
    static void lastFMUser(String name, String password) {
        com.renrovan.media.ui.MusicApp app = (com.renrovan.media.ui.MusicApp) RuntimeEnvironment.getApplication();
        app.setLastFMSync(true);
        app.setLastFMUsername(name);
        app.setLastFMPassword(password);
    }

    /** Runs the main looper until the condition holds or ms milliseconds of real time pass. */
    static boolean settleUntil(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(100);
        }
        return condition.getAsBoolean();
    }
}
