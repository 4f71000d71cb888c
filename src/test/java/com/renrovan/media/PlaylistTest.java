/*
 * Writes a playlist file and a downloads playlist to disk, then opens the playlist screen from the
 * drawer. It checks the list of playlists, the tracks read from one file, the intent a track tap
 * starts, and the way back up. The file's lines test the reader with a blank line, a path padded
 * with spaces, a repeated path and a path to a file that does not exist.
 */
package com.renrovan.media;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrovan.media.adapters.LocalTrackListAdapter;
import com.renrovan.media.fragments.PlaylistFragment;
import com.renrovan.media.tools.StoreList;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void playlistsListDownloadsFirstAndReadBackTracksThatPlay() throws Exception {
        MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
        File home = new File(app.getPlaylistHome());
        // Both music files are 1000 bytes. The song sits in the downloads folder, and near sits in
        // a "near" folder under the playlist home.
        File song = LocalFilesTest.file(new File(app.getDownloadsPath()), "Band - Hit.mp3", 1000);
        File near = LocalFilesTest.file(new File(home, "near"), "Near - By.mp3", 1000);
        // The lines are: the song, an empty line, near padded with spaces, the song again, and a
        // missing "Gone - Away.mp3" beside the song.
        try (FileOutputStream out = new FileOutputStream(new File(home, "A trip.local"))) {
            out.write((song.getPath() + "\n\n " + near.getPath() + " \n" + song.getPath() + "\n"
                    + song.getParent() + "/Gone - Away.mp3\n").getBytes("UTF-8"));
        }
        // The downloads playlist holds only the song and is written to the path the app reads.
        StoreList downloads = new StoreList();
        downloads.put(song.getPath());
        downloads.flush(app.getDownloadsPlaylistPath(), app);

        ActivityController<MainActivity> controller = Screens.buildMain();
        MainActivity activity = controller.get();
        Screens.settle(4000);
        Screens.drawer(activity).navigate(MainActivity.NAV_PLAYLIST);
        assertTrue(Screens.settleUntil(5000, () -> Screens.shown(activity) instanceof PlaylistFragment));
        PlaylistFragment fragment = (PlaylistFragment) Screens.shown(activity);
        ListAdapter playlists = fragment.getListAdapter();
        // Downloads comes first, then the .local file named without its extension.
        assertEquals(2, playlists.getCount());
        assertEquals("Downloads", playlists.getItem(0));
        assertEquals("A trip", playlists.getItem(1));

        ListView list = fragment.getListView();
        // Tapping "A trip" puts a track adapter in place; the wait checks that the adapter object
        // changes.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(Screens.settleUntil(10000, () -> fragment.getListAdapter() != playlists));
        LocalTrackListAdapter tracks = (LocalTrackListAdapter) fragment.getListAdapter();
        // Four rows: the parent row, then the song, near and the missing file. The blank line and
        // the second song line add no row, and the spaces around near are dropped.
        assertEquals(4, tracks.getCount());
        assertTrue(tracks.getItem(0).getIsParent());
        assertEquals(song, tracks.getItem(1).get());
        assertEquals(near, tracks.getItem(2).get());
        assertEquals(new File(song.getParent(), "Gone - Away.mp3"), tracks.getItem(3).get());
        // The missing file is still listed, and its title "Away" comes from its file name.
        assertEquals("Away", tracks.getItem(3).getTrack().getTitle());

        // The result of this first call is discarded; only the call after the tap is checked.
        LocalFilesTest.lastStarted();
        tracks.getView(2, null, list).performClick();
        Intent start = LocalFilesTest.lastStarted();
        assertEquals("com.renrovan.media.player.action.START", start.getAction());
        assertEquals(near.getPath(), start.getData().getPath());

        // Tapping row 0 goes back up to the list of playlists.
        tracks.getView(0, null, list).performClick();
        assertEquals("A trip", fragment.getListAdapter().getItem(1));
        fragment.getListView().performItemClick(null, 0, 0);
        // Opening Downloads reuses the same track adapter, now holding the parent row and the
        // song.
        assertTrue(Screens.settleUntil(10000, () -> fragment.getListAdapter() == tracks && tracks.getCount() == 2));
        assertEquals(song, tracks.getItem(1).get());
        controller.pause();
    }
}
