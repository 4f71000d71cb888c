/*
 * Checks the local files section of MainActivity on real folders and files under the app's default
 * music folder. open creates two folders and three files with fixed modification times, gives the
 * video metadata and a frame, opens the section and waits for the expected row count. waitFor is
 * used again after each navigation. Playback requests are read from the started-service queue
 * through lastStarted, and the @After hook pauses the screen so that it stops taking player
 * states.
 */
package com.renrovan.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.adapters.LocalTrackListAdapter;
import com.renrovan.media.fragments.LocalTrackListFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.FolderItem;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    private final MusicApp mApp = (MusicApp) RuntimeEnvironment.getApplication();
    /**
     * Files are created on disk here, under the folder the app reports as its default music
     * folder.
     */
    private final File mMusic = new File(mApp.getDefaultMusicFolder());
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /** A screen left resumed would still take the player's state in the next test. */
    @After
    public void pause() {
        mController.pause();
    }

    /** Opens the section on the folder, after the start. */
    private LocalTrackListFragment show(String folder) {
        // The section opens at the last local path, so setting it first chooses the folder that is
        // shown.
        mApp.setLastLocalPath(folder);
        mController = Screens.buildMain();
        mActivity = mController.get();
        Screens.settle(4000);
        Screens.drawer(mActivity).navigate(MainActivity.NAV_LOCAL_TRACKS);
        // Both conditions must hold: the section is shown and its header contains "files", which
        // the test treats as the listing being finished.
        assertTrue(Screens.settleUntil(20000, () -> Screens.shown(mActivity) instanceof LocalTrackListFragment
                && header().contains("files")));
        return (LocalTrackListFragment) Screens.shown(mActivity);
    }

    static File file(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes("UTF-8"));
        }
        // Fixed modification times decide the newest-first order of the files, whatever the time
        // the test runs.
        f.setLastModified(modified);
        return f;
    }

    /** Music holds folders b and A, then (newest first) a video and two songs; the section opens it. */
    private LocalTrackListAdapter open(int count) throws Exception {
        new File(mMusic, "b").mkdirs();
        new File(mMusic, "A").mkdirs();
        file(mMusic, "Old - Tune.mp3", 1000000);
        file(mMusic, "New - Song.mp3", 2000000);
        String clip = file(mMusic, "clip.mp4", 3000000).getPath();
        // Width, height, duration and a frame are registered for clip.mp4; the first test expects
        // its row to show a thumbnail and hide the play button.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(clip, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        show(mMusic.getPath());
        return waitFor(count);
    }

    private LocalTrackListAdapter waitFor(int count) {
        LocalTrackListFragment fragment = (LocalTrackListFragment) Screens.shown(mActivity);
        // Requires the exact row count as well as the header; a false result after the timeout
        // fails the assertion.
        assertTrue(Screens.settleUntil(20000, () -> fragment.getListAdapter() != null
                && fragment.getListAdapter().getCount() == count && header().contains("files")));
        return (LocalTrackListAdapter) fragment.getListAdapter();
    }

    private String header() {
        return ((TextView) Screens.shown(mActivity).getView().findViewById(R.id.folder_header)).getText().toString();
    }

    private View row(LocalTrackListAdapter adapter, int position) {
        // Rows are bound with the activity's list view as parent, and a null convert view gives a
        // new row.
        return adapter.getView(position, null, (ListView) mActivity.findViewById(android.R.id.list));
    }

    /** The last START the screen sent to the player, after draining the earlier ones. */
    static Intent lastStarted() {
        Intent last = null;
        // Empties the queue and keeps the last intent; the result is null if nothing was started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = i;
        }
        return last;
    }

    @Test
    public void folderListsFoldersThenFilesOpensGoesUpPlaysAndMovesOn() throws Exception {
        LocalTrackListAdapter adapter = open(6);
        // Six rows: the parent entry, named after the music folder's parent, then folders A and b,
        // then the files newest first (3000000, 2000000 and 1000000 ms).
        String[] names = {mMusic.getParentFile().getName(), "A", "b", "clip.mp4", "New - Song.mp3", "Old - Tune.mp3"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], adapter.getItem(i).get().getName());
        }
        assertTrue(adapter.getItem(0).getIsParent());
        // The parent row shows three dots instead of its name.
        assertEquals("...", ((TextView) row(adapter, 0).findViewById(R.id.fName)).getText().toString());
        View video = row(adapter, 3);
        assertNotNull(((ImageView) video.findViewById(R.id.videoThumb)).getDrawable());
        assertEquals(View.GONE, video.findViewById(R.id.play).getVisibility());

        row(adapter, 1).performClick();
        // Folder A is empty, so it lists only the parent row; tapping that row goes back to the
        // music folder and its six rows.
        adapter = waitFor(1);
        assertEquals(new File(mMusic, "A").getPath(), mApp.getLastLocalPath());
        row(adapter, 0).performClick();
        adapter = waitFor(6);
        assertEquals(mMusic.getPath(), mApp.getLastLocalPath());

        // Drains the starts queued so far, so the next call returns only the request made by the
        // play tap.
        lastStarted();
        row(adapter, 4).findViewById(R.id.play).performClick();
        Intent start = lastStarted();
        assertEquals("com.renrovan.media.player.action.START", start.getAction());
        assertEquals(new File(mMusic, "New - Song.mp3").getPath(), start.getData().getPath());
        // From "New - Song.mp3", the part before the dash becomes the artist and the part after
        // it, without the extension, the title.
        assertEquals("Song", start.getStringExtra("track_name"));
        assertEquals("New", start.getStringExtra("track_artist"));

        // A completed-state broadcast should make the list start the next file, the older song in
        // row 5.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(MusicService.ACTION_STATE)
                .putExtra(MusicService.EXTRA_STATUS, MusicService.STATUS_COMPLETED));
        Screens.settle(100);
        assertEquals(new File(mMusic, "Old - Tune.mp3").getPath(), lastStarted().getData().getPath());
    }

    @Test
    public void previousStepsBackPastFoldersAndAFolderRowHidesTheVideoThumb() throws Exception {
        LocalTrackListAdapter adapter = open(6);
        // Playing the video in row 3 and stepping back is expected to start the last file, Old -
        // Tune.mp3, so the folder rows are skipped.
        adapter.play(adapter.getItem(3));
        adapter.playPrevious();
        assertEquals(new File(mMusic, "Old - Tune.mp3").getPath(), lastStarted().getData().getPath());

        // Row 3's view has its thumbnail shown; binding it again for folder row 1 must hide the
        // thumbnail.
        View recycled = row(adapter, 3);
        adapter.getView(1, recycled, (ListView) mActivity.findViewById(android.R.id.list));
        assertEquals(View.GONE, recycled.findViewById(R.id.videoThumb).getVisibility());
    }

    @Test
    public void theRootHasNoWayUp() {
        // At the root there is no parent row, so row 0 is an ordinary entry whose parent is the
        // root separator.
        FolderItem first = (FolderItem) show("/").getListAdapter().getItem(0);
        assertFalse(first.getIsParent());
        assertEquals(File.separator, first.get().getParent());
    }
}
