package com.renrovan.media;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves out: each started service gets its intent (and is
 * destroyed once it stops itself), each started activity that resolves is opened, and the media
 * player learns a URL's or file's media by fetching it: its length at its MP3 bitrate (a stream
 * without a length never ends); setting a source that cannot be fetched or is no MP3 fails.
 */
final class Host {

    private static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static Application sApp;
    private static int sStartId;
    /** The activity opened last by deliver(). */
    static Activity sOpened;

    private Host() {
    }

    /** Runs the main looper for ms milliseconds, handing started services and activities over. */
    static void settle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        deliver();
    }

    static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sApp) {
            SERVICES.clear();
            sOpened = null;
            sApp = app;
        }
        ShadowMediaPlayer.setMediaInfoProvider(Host::media);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = SERVICES.get(name);
            if (service == null) {
                service = Robolectric.buildService(type(name).asSubclass(Service.class), intent).create();
                SERVICES.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++sStartId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                SERVICES.remove(name);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null) {
                sOpened = Robolectric.buildActivity(type(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            }
        }
    }

    /** The running service of that class, or null. */
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = SERVICES.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        try {
            URLConnection connection = new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openConnection();
            long length = connection.getContentLengthLong();
            byte[] head = new byte[4];
            try (InputStream in = connection.getInputStream()) {
                in.read(head);
            }
            int kbps = KBPS[(head[2] >> 4) & 15];
            if ((head[0] & 0xFF) != 0xFF || kbps == 0) {
                throw new IOException("Not an MP3 stream");
            }
            return new ShadowMediaPlayer.MediaInfo(length < 0 ? 3600000 : (int) (length * 8 / kbps), 100);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot fetch the media", ex);
        }
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
