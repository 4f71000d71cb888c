/*
 * Opens the lyrics, comments and video-search activities for a track, both from the Search
 * activity's action bar and straight from intents. lyrics() and comments() build an activity from
 * a given intent and wait until its content has loaded, then return the text or the list for the
 * assertions. StubServer is started before each test, and the searches opened through SearchTest
 * are closed after it by SearchTest's own cleanup.
 */
package com.renrovan.media;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.ui.Comments;
import com.renrovan.media.ui.Lyrics;
import com.renrovan.media.ui.Search;
import com.renrovan.media.ui.YoutubeSearch;

import com.renrovan.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void closeSearches() {
        // A new SearchTest instance does the cleanup, since the searches here are opened through
        // its static helpers.
        new SearchTest().closeSearches();
    }

    static String lyrics(Intent intent) {
        final Lyrics lyrics = Robolectric.buildActivity(Lyrics.class, intent).setup().get();
        // Loading counts as finished once the progress bar is gone; only then does the text view
        // hold either the lyrics or the not-found message.
        Screens.settleUntil(() -> lyrics.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return ((TextView) lyrics.findViewById(R.id.text)).getText().toString();
    }

    static ListView comments(Intent intent) {
        Comments comments = Robolectric.buildActivity(Comments.class, intent).setup().get();
        // The comments live in a ListFragment placed in R.id.container; a non-null adapter marks
        // the end of loading, even when no comments come back.
        final ListView list = ((ListFragment) comments.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        Screens.settleUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void theSelectedTracksLyricsAndCommentsOpenFromSearchsActionBar() {
        Search search = SearchTest.openSearch("frozen");
        // Playing row 0 makes it the track whose name and artist the action bar items pass on.
        SearchTest.play(search, 0);

        Menu menu = SearchTest.menu(search);
        menu.performIdentifierAction(R.id.action_lyrics, 0);
        // Each menu action starts one activity, which is read at once with getNextStartedActivity
        // before the next action.
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(Lyrics.class.getName(), intent.getComponent().getClassName());
        assertEquals("Frozen Harbour", intent.getStringExtra("track_name"));
        assertEquals("Northern Lights Band", intent.getStringExtra("track_artist"));
        assertEquals("The boats are sleeping in the ice\nThe lamps are low along the quay\n"
                + "I count the lights on the water twice\nAnd wait for spring to come my way", lyrics(intent));

        menu.performIdentifierAction(R.id.action_comments, 0);
        intent = shadowOf(search).getNextStartedActivity();
        assertEquals(Comments.class.getName(), intent.getComponent().getClassName());
        ListView list = comments(intent);
        assertEquals(3, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("That guitar solo at the end!", ((TextView) newest.findViewById(R.id.text)).getText());
        // The author view shows the name followed by more text after a space, so only the first
        // word is compared.
        assertEquals("mike77", ((TextView) newest.findViewById(R.id.author)).getText().toString().split(" ")[0]);

        menu.performIdentifierAction(R.id.action_youtube, 0);
        intent = shadowOf(search).getNextStartedActivity();
        assertEquals(YoutubeSearch.class.getName(), intent.getComponent().getClassName());
        // The video query is the artist, a space, then the title.
        assertEquals("Northern Lights Band Frozen Harbour", intent.getStringExtra("query"));
    }

    @Test
    public void aTrackWithoutLyricsOrCommentsSaysSo() {
        // One intent carries the name and artist for both screens, and setClass retargets it
        // between the two builds.
        Intent intent = new Intent().putExtra("track_name", "Pine Needles").putExtra("track_artist", "Quiet Pines");
        assertEquals("No lyrics found", lyrics(intent.setClass(RuntimeEnvironment.getApplication(), Lyrics.class)));
        ListView list = comments(intent.setClass(RuntimeEnvironment.getApplication(), Comments.class));
        assertEquals(0, list.getAdapter().getCount());
        // With no rows, the list's empty view must be visible and show the no-comments message.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("No comments yet", ((TextView) list.getEmptyView()).getText());
    }
}
