/*
 * Checks Last.fm sign-in and the friends screens under Robolectric. The sign-in test runs
 * MusicApp.runLastFMAuth twice, first with a wrong password and then with the right one, and reads
 * the result from the listener it registers. The friends test goes from the friends list to one
 * friend's tracks, plays one, builds the download menu, loves the track, and then takes both
 * screens down.
 */
package com.renrovan.media;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;

import com.renrovan.media.tools.Track;
import com.renrovan.media.tools.Tools;
import com.renrovan.media.ui.Friends;
import com.renrovan.media.ui.LastFMFriendMusic;
import com.renrovan.media.ui.MusicApp;

import de.umass.lastfm.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LastFMFriendsTest {

    private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

    @Test
    public void signInGivesASessionOrTellsWhyNot() {
        // A one-slot array, because the anonymous listener can only write through an effectively
        // final local; null means no callback has come yet.
        String[] outcome = new String[1];
        app.setOnLastFMSessionExistsListener(new MusicApp.OnLastFMSessionExistsListener() {
            @Override
            public void onLastFMSessionExists() {
                outcome[0] = "session";
            }

            @Override
            public void onLastFMSessionFail(Exception ex) {
                outcome[0] = ex.getMessage();
            }
        });
        Screens.lastFMUser("alice", "wrong");
        app.runLastFMAuth();
        Screens.settleUntil(() -> outcome[0] != null);
        assertEquals(app.getString(R.string.cant_get_lastfm_session), outcome[0]);

        // Cleared so that the second wait stops on the new callback, not on the failure message
        // left by the first attempt.
        outcome[0] = null;
        app.setLastFMPassword("wonderland");
        app.runLastFMAuth();
        Screens.settleUntil(() -> outcome[0] != null);
        assertEquals("session", outcome[0]);
        assertEquals("alice", app.getLastFMSession().getUsername());
    }

    @Test
    public void aFriendsTracksPlayAndCanBeLovedAndTheDownloadShowsItsSizeAndBitrate() throws Exception {
        Screens.lastFMUser("carol", "singer");
        app.setCanDownload(true);
        ActivityController<Friends> friendsScreen = Robolectric.buildActivity(Friends.class).setup();
        Friends friends = friendsScreen.get();
        ListFragment list = (ListFragment) friends.getSupportFragmentManager().findFragmentById(R.id.container);
        Screens.settleUntil(() -> list.getListAdapter() != null);
        assertEquals("Alice Liddell", ((User) list.getListAdapter().getItem(0)).getRealname());
        list.getListAdapter().getView(0, null, list.getListView()).performClick();
        // The intent is taken from the friends activity's own queue, and the music screen is then
        // built from it by hand.
        Intent open = shadowOf(friends).getNextStartedActivity();
        assertEquals("alice", open.getStringExtra("name"));
        assertEquals("Alice Liddell", open.getStringExtra("real_name"));

        ActivityController<LastFMFriendMusic> musicScreen = Robolectric.buildActivity(LastFMFriendMusic.class, open).setup();
        LastFMFriendMusic music = musicScreen.get();
        ListFragment tracks = (ListFragment) music.getSupportFragmentManager().findFragmentById(R.id.container);
        // The love action further down uses the session, so the wait covers the session as well as
        // the three track rows.
        Screens.settleUntil(() -> tracks.getListAdapter().getCount() == 3 && app.getLastFMSession() != null);
        Track first = (Track) tracks.getListAdapter().getItem(0);
        assertEquals("Midnight Tide", first.getName());
        tracks.getListAdapter().getView(0, null, tracks.getListView()).performClick();
        // awaitPlay drains started services until one carries the URL action, so this checks the
        // playback request made by the tap.
        assertEquals("http://media.example/audio/midnight-tide.mp3", LastFMScreensTest.awaitPlay().getDataString());

        // The stream's length gives the size and bitrate.
        File data = new File("stubs/server/data/audio/track.mp3");
        music.updateActionList(first);
        // The menu is built only after first.getBitrate() is non-null, because the download title
        // includes the bitrate.
        Screens.settleUntil(() -> first.getBitrate() != null);
        Menu menu = new MenuBuilder(music);
        music.onCreateOptionsMenu(menu);
        // The expected title is the stub file's human-readable size, then its length in bits
        // divided by the constant; integer division drops any fraction of a kbps.
        assertEquals("Download (" + Tools.toHumanSize(data.length()) + ", " + data.length() * 8 / 312000 + " kbps)",
                menu.findItem(R.id.action_download).getTitle().toString());

        menu.performIdentifierAction(R.id.action_favorite, 0);
        Screens.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Velvet Harbor - Midnight Tide is now among your loved tracks", ShadowToast.getTextOfLatestToast());
        // Reads the loved tracks straight through the Last.fm library, so this check does not
        // depend on what the screen shows.
        assertEquals("Midnight Tide", User.getLovedTracks("carol", "YOUR_LASTFM_API_KEY").getPageResults().iterator().next().getName());
        // Player states of later tests must not reach these screens.
        musicScreen.pause().stop().destroy();
        friendsScreen.pause().stop().destroy();
    }
}
