/*
 * Robolectric tests that drive the app's YouTube screens from an Intent through to playback: the
 * help intro, a search, a long tap that opens related videos, paging of the most-popular list, a
 * video blocked in this country, and share and back handling. Each test builds an activity, then
 * calls loaded, which lets the main looper run until the list has rows and then 1.6 s more for
 * autoplay. The list and video helpers fetch the list fragment's ListView and the video fragment
 * by container id. The player's end-of-video callback is posted on the main looper, so idling that
 * looper moves playback on.
 */
package com.renrovan.media;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrovan.media.fragments.YoutubeVideoFragment;
import com.renrovan.media.tools.VideoEntry;
import com.renrovan.media.ui.ABCMusicIntro;
import com.renrovan.media.ui.BaseYoutubeActivity;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.YoutubeSearch;
import com.renrovan.media.ui.YoutubeVideoActivity;
import com.renrovan.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    /**
     * Runs before each test, so StubServer.start has been called before any activity is built.
     */
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void helpOpensTheIntroVideosWithMusicAndRadioStopped() {
        MainActivity main = Screens.startMain();
        // The help item is passed straight to onOptionsItemSelected, so no menu has to be
        // inflated.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        // Robolectric records the start request instead of launching the activity, so the next
        // line builds ABCMusicIntro from the captured Intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ABCMusicIntro intro = Robolectric.buildActivity(ABCMusicIntro.class, intent).setup().get();
        loaded(intro, 0);
        List<String> actions = new ArrayList<>();
        // Drains every service start the application recorded; getNextStartedService returns null
        // once none remain, which ends the loop.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            actions.add(service.getAction());
        }
        // Only membership is checked, so these two actions may come in any order and among other
        // actions.
        assertTrue(actions.contains("com.renrovan.media.player.action.GIVE_UP_AUDIO_FOCUS"));
        assertTrue(actions.contains("com.renrovan.radio.action.STOP"));

        ListAdapter adapter = list(intro).getAdapter();
        assertEquals(3, adapter.getCount());
        VideoEntry second = (VideoEntry) adapter.getItem(1);
        assertEquals("Friends and playlists", second.getTitle());
        // Row 1 is tapped through its own row view, and the player must then hold that row's id
        // and be playing.
        tap(intro, 1);
        assertEquals(second.getId(), video(intro).getVideoId());
        assertTrue(video(intro).getPlayer().isPlaying());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btnPause).getVisibility());

        // The clicked view is passed as null.
        intro.onClickShare(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Renrovan Media: charts, search, friends, videos and radio in one player http://youtu.be/" + second.getId(),
                ((EditText) dialog.findViewById(R.id.input)).getText().toString());
        // Confirming the dialog starts a chooser, and its EXTRA_INTENT carries the ACTION_SEND
        // intent that is checked next.
        dialog.findViewById(R.id.btnYes).performClick();
        Intent chooser = shadowOf(intro).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Renrovan Media: charts, search, friends, videos and radio in one player http://youtu.be/" + second.getId(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchPlaysTheFirstFoundVideoPausesAndGoesOnAtItsEnd() {
        YoutubeSearch search = search("Marta Solen");
        ListAdapter adapter = list(search).getAdapter();
        assertEquals(4, adapter.getCount());
        VideoEntry first = (VideoEntry) adapter.getItem(0);
        assertEquals("Marta Solen - Glass Orchard", first.getTitle());
        // No row was tapped, so the first result being in the player shows that the search
        // autoplays it.
        assertEquals(first.getId(), video(search).getVideoId());
        assertEquals(View.VISIBLE, search.findViewById(R.id.video_box).getVisibility());

        // Each toggle flips the state: the first call pauses and shows btnPlay, and the second
        // resumes.
        search.onClickToggle(null);
        assertFalse(video(search).getPlayer().isPlaying());
        assertEquals(View.VISIBLE, search.findViewById(R.id.btnPlay).getVisibility());
        search.onClickToggle(null);
        assertTrue(video(search).getPlayer().isPlaying());

        // Main-looper time of 192 s has to reach past the first video's end. Only then does the
        // player's end task run, and the screen moves on to row 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(192));
        assertEquals(((VideoEntry) adapter.getItem(1)).getId(), video(search).getVideoId());
        assertTrue(video(search).getPlayer().isPlaying());
    }

    @Test
    public void longTapOpensTheVideoWithItsRelatedOnes() {
        YoutubeSearch search = search("Kite Parade");
        VideoEntry first = (VideoEntry) list(search).getAdapter().getItem(0);
        // A long click on row 0's freshly built view starts YoutubeVideoActivity; it is not a tap.
        list(search).getAdapter().getView(0, null, list(search)).performLongClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        YoutubeVideoActivity related = Robolectric.buildActivity(YoutubeVideoActivity.class, intent).setup().get();

        // Waits for more than one row, so the related results have arrived and not only the opened
        // video.
        ListAdapter adapter = loaded(related, 1);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((VideoEntry) adapter.getItem(i)).getId());
        }
        assertEquals(first.getId(), ((VideoEntry) adapter.getItem(0)).getId());
        assertEquals(5, adapter.getCount());
        // The set is as large as the count, so none of the 5 rows repeats an id, and row 0 is the
        // video that was long-tapped.
        assertEquals(5, ids.size());
        assertEquals(first.getId(), video(related).getVideoId());
    }

    @Test
    public void noQueryPagesTheMostPopularToTheLastPageAndAQueryIsSearched() {
        // With no query extra, the screen lists the most popular videos in pages.
        YoutubeSearch popular = search(null);
        ListView list = list(popular);
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("Marta Solen - Glass Orchard", ((VideoEntry) list.getAdapter().getItem(0)).getTitle());
        // Unlike a query search, nothing is loaded into the player here.
        assertNull(video(popular).getVideo());
        // Selecting row 24, the last of the first 25, asks for the next page; loaded(popular, 25)
        // returns once a 26th row exists.
        list.setSelection(24);
        loaded(popular, 25);
        // Selecting the new last row asks for one more page; settle(1000) gives it time without
        // waiting on a row count.
        list.setSelection(list.getAdapter().getCount() - 1);
        Screens.settle(1000);
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((VideoEntry) list.getAdapter().getItem(i)).getId());
        }
        assertEquals(31, list.getAdapter().getCount());
        // The pages join to 31 rows with 31 distinct ids, so no page repeats a row.
        assertEquals(31, ids.size());

        // A query that contains the word mostPopular is still searched as text: the first row is a
        // Kite Parade title.
        YoutubeSearch search = search("mostPopular Kite Parade");
        VideoEntry first = (VideoEntry) list(search).getAdapter().getItem(0);
        assertEquals("Kite Parade - Neon Harvest", first.getTitle());
        // An id of 11 characters matches the form of a YouTube video id.
        assertEquals(11, first.getId().length());
    }

    @Test
    public void aVideoBlockedHereIsSkippedWithANote() {
        YoutubeSearch search = search("Velvet Harbor Lantern Song");
        // The toast can come after the first rows appear, so the test waits for any toast text.
        Screens.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        ListAdapter adapter = list(search).getAdapter();
        assertEquals("Velvet Harbor - Lantern Song (Official Video) can't be played in your country",
                ShadowToast.getTextOfLatestToast());
        // When the player stops at once on a video blocked in the Locale's country, the screen
        // notes it and moves to row 1, whose video is then playing.
        assertEquals(((VideoEntry) adapter.getItem(1)).getId(), video(search).getVideoId());
        assertTrue(video(search).getPlayer().isPlaying());
    }

    @Test
    public void shareNamesTheVideoAndBackLeavesFullscreenThenTheVideoThenTheScreen() {
        YoutubeSearch search = search("Sora Minami");
        VideoEntry first = (VideoEntry) list(search).getAdapter().getItem(0);
        search.onClickShare(null);
        // A search shares as "title: link", unlike the intro's fixed text.
        assertEquals("Sora Minami - Paper Moon Station: http://youtu.be/" + first.getId(),
                ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).getText().toString());
        // btnNo closes the dialog, so no chooser is started.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();

        search.onClickFullscreen(null);
        // The list fragment's root view is kept, because the back steps below check its visibility
        // again.
        View list = search.getSupportFragmentManager().findFragmentById(R.id.list_fragment).getView();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.controlPanel).getVisibility());
        // Back is handled in three steps: the first leaves fullscreen, the second hides the video
        // box and stops playback, and only the third finishes the activity.
        search.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.video_box).getVisibility());
        search.onBackPressed();
        // Gives the second back 500 ms so that hiding the video and stopping the player can
        // complete.
        Screens.settle(500);
        assertEquals(View.GONE, search.findViewById(R.id.video_box).getVisibility());
        assertFalse(video(search).getPlayer().isPlaying());
        assertFalse(search.isFinishing());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }

    /** YoutubeSearch opened with the query (none when null) as the app opens it, once it has loaded. */
    private static YoutubeSearch search(String query) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, YoutubeSearch.class);
        // The extra is added only for a non-null query, so search(null) sends an Intent with no
        // "query" extra at all.
        if (query != null) {
            intent.putExtra("query", query);
        }
        YoutubeSearch search = Robolectric.buildActivity(YoutubeSearch.class, intent).setup().get();
        // Waits for at least one row plus the autoplay delay, so every caller gets a loaded list
        // and a started first video.
        loaded(search, 0);
        return search;
    }

    /** Lets the screen work until its list holds more than rows rows, then 1.6 s on: autoplay waits 1.5 s. */
    private static ListAdapter loaded(BaseYoutubeActivity activity, int rows) {
        // The adapter is read once, before waiting, and each check counts rows on that same
        // adapter.
        final ListAdapter adapter = list(activity).getAdapter();
        Screens.settleUntil(() -> adapter.getCount() > rows);
        Screens.settle(1600);
        return adapter;
    }


    private static ListView list(BaseYoutubeActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_fragment)).getListView();
    }

    private static YoutubeVideoFragment video(BaseYoutubeActivity activity) {
        return (YoutubeVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.video_fragment_container);
    }

    /** A tap on a row as the list shows it. */
    private static void tap(BaseYoutubeActivity activity, int position) {
        // getView with a null convertView builds a new row view. performClick then fires only the
        // click listener on that view, not the ListView's item click.
        ListView list = list(activity);
        list.getAdapter().getView(position, null, list).performClick();
    }
}
