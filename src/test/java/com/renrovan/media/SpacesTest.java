/*
 * Tests the SpacesSearch activity: search() starts it with a query extra and waits for results,
 * then each test clicks rows and reads the intents recorded by the Robolectric shadows of the
 * activity and the application. Track rows start MusicService with a URL action, while video rows
 * open a quality dialog whose choice either views the file or starts a download. The
 * SettingsManager flags for adult results and repeat change what is listed and what plays next.
 * searchAgain reruns a query through the options menu's SearchView on the same activity, so the
 * track adapter and MusicService state carry over between searches, which the playback tests
 * depend on.
 */
package com.renrovan.media;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renrovan.media.adapters.SpacesSearchTrackPlaylistAdapter;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.SpacesSearch;
import com.vk.sdk.util.VKUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpacesTest {

    /**
     * Waits only for the video list; callers that assert track counts right after it rely on both
     * lists being filled by the same load.
     */
    private static SpacesSearch search(String query) {
        Screens.settle(0); // brings up the stand-in server before the screen asks it
        MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
        // setup() runs the activity through create, start and resume before the wait below begins.
        SpacesSearch activity = Robolectric.buildActivity(SpacesSearch.class,
                new Intent(app, SpacesSearch.class).putExtra("query", query)).setup().get();
        ListView videos = (ListView) activity.findViewById(R.id.spacesVideos);
        Screens.settleUntil(() -> videos.getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * Rows are Track objects, and the title compared is Track.getName.
     */
    private static String title(ListView list, int position) {
        return ((Track) list.getAdapter().getItem(position)).getName();
    }

    /** Checks the quality with the given label in the latest dialog and confirms it. */
    private static void chooseQuality(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.radioGroup);
        // Every child is compared with the label; if none matches, nothing is clicked and btnYes
        // confirms whichever button the dialog had already checked.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(label)) {
                group.getChildAt(i).performClick();
            }
        }
        dialog.findViewById(R.id.btnYes).performClick();
    }

    @Test
    public void tracksPlayAndVideosOpenOrDownloadInTheChosenQuality() throws Exception {
        MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
        // Downloads are enabled up front because the long-press step below expects a DOWNLOAD
        // service start.
        app.setCanDownload(true);
        SpacesSearch activity = search("rain");
        ListView tracks = (ListView) activity.findViewById(R.id.spacesTracks);
        ListView videos = (ListView) activity.findViewById(R.id.spacesVideos);
        // With the adult flag left as it is, this query gives two tracks and one video, while the
        // second test, with the flag off, gets three and two.
        assertEquals(2, tracks.getAdapter().getCount());
        assertEquals("City Rain", title(tracks, 0));
        assertEquals("Rain on Glass", title(tracks, 1));
        assertEquals(1, videos.getAdapter().getCount());

        // getView builds a new row; clicking it must start MusicService with the URL action, the
        // track's audio URL as data and its artist as an extra.
        tracks.getAdapter().getView(1, null, tracks).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.renrovan.media.player.action.URL", play.getAction());
        assertEquals("http://media.example/audio/rain-on-glass.mp3", play.getDataString());
        assertEquals("Night Owls", play.getStringExtra("track_artist"));

        // performItemClick goes through the list's item-click listener, which opens the quality
        // dialog used to view the video.
        videos.performItemClick(videos.getAdapter().getView(0, null, videos), 0, 0);
        RadioGroup group = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioGroup);
        // The largest quality is listed first, while the smallest, 3gp, is the one checked when
        // the dialog opens.
        assertEquals("1280×720 (mp4)", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("176×144 (3gp)", ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());
        chooseQuality("640×360 (mp4)");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The multiplication sign in the quality name appears in the URL percent-encoded as its
        // UTF-8 bytes, and the MIME type follows the chosen mp4 format.
        assertEquals("http://spaces.ru/download/video/501/640%C3%97360.mp4", view.getDataString());
        assertEquals("video/mp4", view.getType());

        // A long press on the same video leads to a download instead; null is passed for the row
        // view, so the listener has to work from the position alone.
        videos.getOnItemLongClickListener().onItemLongClick(videos, null, 0, 0);
        chooseQuality("1280×720 (mp4)");
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.renrovan.media.player.action.DOWNLOAD", download.getAction());
        assertEquals("http://spaces.ru/download/video/501/1280%C3%97720.mp4", download.getStringExtra("track_uri"));
        // The saved name is the video title plus the extension of the chosen format, and the file
        // is later looked up in the video downloads folder.
        assertEquals("Rain Walk.mp4", download.getStringExtra("track_name"));
        assertTrue(download.getBooleanExtra("is_video", false));
        // The recorded intent is sent through startService again and time is allowed to pass; the
        // written file must then equal an HTTP GET of the same URL.
        app.startService(download);
        Host.settle(1000);
        assertEquals(VKUtil.httpGet(download.getStringExtra("track_uri")), new String(Files.readAllBytes(
                new File(app.getDownloadsVideoPath(), "Rain Walk.mp4").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void adultResultsShowWhenAllowedAndRepeatSurvivesANewSearch() {
        MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
        // Both flags are set before the activity starts, so the first load already includes adult
        // results and repeat is on when playback ends.
        SettingsManager.setValue(app, SettingsManager.TAG_SPACES_BLOCK_ADULT, false);
        SettingsManager.setValue(app, SettingsManager.TAG_REPEAT, true);
        SpacesSearch activity = search("rain");
        ListView tracks = (ListView) activity.findViewById(R.id.spacesTracks);
        assertEquals(3, tracks.getAdapter().getCount());
        assertEquals(2, ((ListView) activity.findViewById(R.id.spacesVideos)).getAdapter().getCount());
        tracks.getAdapter().getView(0, null, tracks).performClick();

        // The playing track is gone from the new results when it ends.
        searchAgain(activity, "summer");
        Screens.settleUntil(() -> tracks.getAdapter().getCount() == 1);
        assertEquals("Summer Letters", title(tracks, 0));
        // A completed status on the state action ends the current track; with repeat on, the next
        // start must be the only track in the new results.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MusicService.ACTION_STATE)
                .putExtra(MusicService.EXTRA_STATUS, MusicService.STATUS_COMPLETED));
        Screens.settle(200);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last entry is the most recent start, since earlier entries include the play click
        // made under the first search.
        assertEquals("http://media.example/audio/summer-letters.mp3", started.get(started.size() - 1).getDataString());
    }

    @Test
    public void aTrackEndingAfterASearchWithoutTracksStopsAndTheOnlyTrackListedPlaysAgain() {
        SpacesSearch activity = search("rain");
        ListView tracks = (ListView) activity.findViewById(R.id.spacesTracks);
        tracks.getAdapter().getView(0, null, tracks).performClick();
        Host.settle(500);
        // A search with no track results empties the list, and when the playing track ends nothing
        // may take its place.
        searchAgain(activity, "walk");
        Host.settle(3000);
        assertEquals(0, tracks.getAdapter().getCount());
        assertFalse(playing());

        searchAgain(activity, "summer");
        Screens.settleUntil(() -> tracks.getAdapter().getCount() == 1);
        // The only listed track is played and allowed to end; with repeat off it stops, and a
        // second click on the same row starts it again.
        tracks.getAdapter().getView(0, null, tracks).performClick();
        Host.settle(3000);
        assertFalse(playing());
        tracks.getAdapter().getView(0, null, tracks).performClick();
        Host.settle(300);
        assertTrue(playing());

        // With repeat on, a track that ends after a search that no longer lists it moves to the first.
        SettingsManager.setValue(activity, "media_player_repeat", true);
        searchAgain(activity, "rain");
        Screens.settleUntil(() -> tracks.getAdapter().getCount() > 1);
        Host.settle(3000);
        // After the track ends, the adapter's selected track must equal its first row.
        assertEquals(tracks.getAdapter().getItem(0), ((SpacesSearchTrackPlaylistAdapter) tracks.getAdapter()).getSelectedTrack());
    }

    /**
     * A new MenuBuilder is filled by onCreateOptionsMenu to reach the search action view, and
     * setQuery with submit true runs the search on this same activity.
     */
    private static void searchAgain(SpacesSearch activity, String query) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    private static boolean playing() {
        // mPlayer is read by reflection from the MusicService instance that Host returns, and its
        // isPlaying is the result.
        return ((MediaPlayer) ReflectionHelpers.getField(Host.service(MusicService.class), "mPlayer")).isPlaying();
    }
}
