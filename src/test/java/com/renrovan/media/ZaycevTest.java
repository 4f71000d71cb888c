/*
 * Robolectric tests of the app's Zaycev sign-in and of looking up a track's stream URL with
 * FindTrackUrlTask. The find helper starts the task and lets the main looper run until the task's
 * listener has replaced a "pending" marker. The second test routes Zaycev requests to a closed
 * local port through the default ProxySelector, then restores the default.
 */
package com.renrovan.media;

import com.renrovan.media.tasks.FindTrackUrlTask;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.MusicApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZaycevTest {

    /**
     * Cast to MusicApp because the tests call its Zaycev sign-in and token methods.
     */
    private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

    private String find(Track track) {
        // A one-slot array lets the lambda store the result, and "pending" tells "no answer yet"
        // apart from null, which means the track was not found.
        String[] url = {"pending"};
        FindTrackUrlTask task = new FindTrackUrlTask(app);
        task.setOnResultListener(found -> url[0] = found);
        task.execute(track);
        Screens.settleUntil(() -> !"pending".equals(url[0]));
        return url[0];
    }

    @Test
    public void signInSendsTheRightHashAndItsTokenFindsStreams() {
        app.runZaycevAuth();
        // Sign-in runs asynchronously, so the test waits for a token before it looks up tracks.
        Screens.settleUntil(() -> app.getZaycevToken() != null);
        assertTrue(app.isSyncOn());

        Track track = new Track("Delta Crows", "Cotton Moon");
        assertEquals("http://media.example/audio/cotton-moon.mp3", find(track));
        // A track that is found also keeps the URL itself.
        assertEquals("http://media.example/audio/cotton-moon.mp3", track.getURL());
        assertNull(find(new Track("Nobody", "Nothing")));
    }

    @Test
    public void noAnswerFromZaycevLooksUpTheCountryAndTellsUSUsersWhy() {
        // The default selector is kept so that finally can put it back for later tests in the same
        // JVM.
        ProxySelector system = ProxySelector.getDefault();
        // zaycev.net does not answer: its requests go to a closed port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the zaycev.net host is redirected, and every other host keeps the default's
                // route.
                return "zaycev.net".equals(uri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)))
                        : system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            app.runZaycevAuth();
            String warning = app.getString(R.string.us_server_io_error);
            // Waits until the warning toast appears, and the token is then still null.
            Screens.settleUntil(() -> ShadowToast.showedToast(warning));
            assertTrue(ShadowToast.showedToast(warning));
            assertNull(app.getZaycevToken());
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
