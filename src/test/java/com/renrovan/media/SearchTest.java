/*
 * Opens Search in several ways: from the main screen's search box, with a query extra, and from
 * shared text. It checks the rows, the menu, the player intents that a tap starts, and the
 * activities it opens. openSearch records each controller in OPENED and waits until the list has
 * an adapter, and closeSearches destroys them after each test. playerState sends the status
 * broadcast that MusicService sends, so the list reacts to it. Suggestions are checked through the
 * SearchView, and recent queries through the content provider.
 */
package com.renrovan.media;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.adapters.SearchAlbumListAdapter;
import com.renrovan.media.adapters.SearchTrackListAdapter;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.ui.ArtistInfo;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        // As in a new process, only this test's screens hear its player states: the broadcast
        // manager is a static singleton that would still hold screens of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The searches a test opened, closed after it so that no later player state reaches them. */
    static final List<ActivityController<Search>> OPENED = new ArrayList<>();

    @After
    public void closeSearches() {
        for (ActivityController<Search> search : OPENED) {
            search.pause().stop().destroy();
        }
        // Cleared because the list is static and outlives the test instance.
        OPENED.clear();
    }

    static Search openSearch(Intent intent) {
        // setup() creates, starts and resumes the activity before the wait.
        OPENED.add(Robolectric.buildActivity(Search.class, intent).setup());
        final Search search = OPENED.get(OPENED.size() - 1).get();
        // Waits until the results list has an adapter. A query with no results still gets one, as
        // the last test shows.
        Screens.settleUntil(() -> list(search).getAdapter() != null);
        return search;
    }

    /** Taps the row and waits for the player to be started. */
    static Intent play(Search search, int position) {
        row(search, position).performClick();
        // peek leaves the intent queued, and get then removes it, so later checks see only the
        // starts that follow.
        Screens.settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static Search openSearch(String query) {
        return openSearch(new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("query", query));
    }

    static ListView list(Search search) {
        return (ListView) search.findViewById(R.id.list);
    }

    /** The texts of the list's rows, each row's texts joined by "|". */
    static String rows(Search search) {
        ListView list = list(search);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Uses R.id.text for rows that have no title view.
            TextView title = (TextView) (row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(R.id.text));
            // Rows are joined by a newline, for example "Frozen Harbour\nStreetlight Waltz".
            result.append(i == 0 ? "" : "\n").append(title.getText());
        }
        return result.toString();
    }

    static View row(Search search, int position) {
        ListView list = list(search);
        // Builds a new view on each call (null convertView), so it reflects the adapter's current
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    static Menu menu(Search search) {
        // A fresh menu on each call, so item visibility is worked out again from the activity's
        // current state.
        Menu menu = new MenuBuilder(search);
        search.onCreateOptionsMenu(menu);
        return menu;
    }

    static void playerState(int status) {
        // The ACTION_STATE broadcast with EXTRA_STATUS reaches every receiver registered with the
        // app's local manager.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(MusicService.ACTION_STATE).putExtra(MusicService.EXTRA_STATUS, status));
        Screens.settle(200);
    }

    @Test
    public void searchFromTheMainScreenFindsTracksAndPlaysTheTappedOne() {
        MainActivity main = Screens.startMain();
        Menu mainMenu = new MenuBuilder(main);
        main.onCreateOptionsMenu(mainMenu);
        SearchView view = (SearchView) MenuItemCompat.getActionView(mainMenu.findItem(R.id.action_search));
        // Submitting the query starts Search, and the main activity records that intent.
        view.setQuery("harbour", true);
        Screens.settle(500);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), opened.getComponent().getClassName());

        Search search = openSearch(opened);
        assertEquals("harbour", search.getSupportActionBar().getTitle());
        assertEquals("Frozen Harbour", rows(search));
        // Lyrics stay hidden until a track has been played.
        assertFalse(menu(search).findItem(R.id.action_lyrics).isVisible());
        // With no track selected, Videos opens the most popular videos.
        assertTrue(menu(search).findItem(R.id.action_youtube).isVisible());
        menu(search).performIdentifierAction(R.id.action_youtube, 0);
        Intent videos = shadowOf(search).getNextStartedActivity();
        assertEquals(YoutubeSearch.class.getName(), videos.getComponent().getClassName());
        assertNull(videos.getStringExtra("query"));

        // Row 0 starts ACTION_URL with the track's stream as data and its name and artist as
        // extras.
        Intent play = play(search, 0);
        assertEquals("com.renrovan.media.player.action.URL", play.getAction());
        assertEquals("http://media.example/audio/frozen-harbour.mp3", play.getDataString());
        assertEquals("Frozen Harbour", play.getStringExtra("track_name"));
        assertEquals("Northern Lights Band", play.getStringExtra("track_artist"));
        // The selected track's lyrics and comments are offered in the action bar.
        assertTrue(menu(search).findItem(R.id.action_lyrics).isVisible());
        assertTrue(menu(search).findItem(R.id.action_comments).isVisible());
    }

    @Test
    public void thePlayersStateReachesTheListSoTapsPauseResumeAndPlayNext() {
        Search search = openSearch("cold towns");
        assertEquals("Frozen Harbour\nStreetlight Waltz", rows(search));
        play(search, 0);

        // After a PLAYING state, a tap on the same row sends PAUSE; after PAUSED, the same tap
        // sends PLAY.
        playerState(MusicService.STATUS_PLAYING);
        row(search, 0).performClick();
        assertEquals("com.renrovan.media.player.action.PAUSE",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        playerState(MusicService.STATUS_PAUSED);
        row(search, 0).performClick();
        assertEquals("com.renrovan.media.player.action.PLAY",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // On COMPLETED the list starts the next row by itself, with ACTION_URL for "Streetlight
        // Waltz".
        playerState(MusicService.STATUS_COMPLETED);
        Screens.settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.renrovan.media.player.action.URL Streetlight Waltz",
                next.getAction() + " " + next.getStringExtra("track_name"));
    }

    @Test
    public void albumsListTheirTracksAndArtistsOpenTheirInfo() {
        MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
        Search search = openSearch("cold");
        // Switching the action bar tab to albums is saved as the app's search type.
        search.getSupportActionBar().setSelectedNavigationItem(Search.TYPE_ALBUMS);
        final Search albums = search;
        Screens.settleUntil(() -> list(albums).getAdapter() instanceof SearchAlbumListAdapter);
        assertEquals(Search.TYPE_ALBUMS, app.getSearchTypePosition());
        assertEquals("Cold Towns", rows(search));
        assertEquals("Northern Lights Band", ((TextView) row(search, 0).findViewById(R.id.artist)).getText());
        // An album tap replaces the list with that album's tracks in the same activity.
        row(search, 0).performClick();
        Screens.settleUntil(() -> list(albums).getAdapter() instanceof SearchTrackListAdapter);
        assertEquals("Frozen Harbour\nStreetlight Waltz", rows(search));

        // Set before opening, the stored type makes the new search start on the artists tab.
        app.setSearchTypePosition(Search.TYPE_ARTISTS);
        search = openSearch("parade");
        assertEquals(Search.TYPE_ARTISTS, search.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("Pixel Parade", rows(search));
        row(search, 0).performClick();
        Intent info = shadowOf(search).getNextStartedActivity();
        assertEquals(ArtistInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("Pixel Parade", info.getStringExtra("artist"));

        final ArtistInfo artist = Robolectric.buildActivity(ArtistInfo.class, info).setup().get();
        // Waits for the image to load, then checks the title, the biography, and that the image is
        // a bitmap not made from ic_playlist.
        Screens.settleUntil(() -> ((ImageView) artist.findViewById(R.id.image)).getDrawable() != null);
        assertEquals("Pixel Parade", artist.getSupportActionBar().getTitle());
        assertEquals("Pixel Parade makes bright electro pop for dance floors.",
                ((TextView) artist.findViewById(R.id.bio)).getText().toString());
        // The artist's image from Last.fm's image host, not the placeholder.
        Drawable image = ((ImageView) artist.findViewById(R.id.image)).getDrawable();
        assertTrue(image instanceof BitmapDrawable);
        assertNotEquals(R.drawable.ic_playlist, shadowOf(image).getCreatedFromResId());
    }

    @Test
    public void sharedTextWithATrackIdIsReadAsAlbumAndTrack() {
        // The subject contains "trackid". The test expects the title "Cold Waltz" and a single
        // row.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Listen: trackid 42")
                .putExtra(Intent.EXTRA_TEXT, "Album:Cold! song Waltz,shared");
        // setPackage limits the lookup to this app's activities.
        share.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest makes Search the target of shared text.
        assertEquals(Search.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(share, 0).get(0).activityInfo.name);

        Search search = openSearch(share.setClass(RuntimeEnvironment.getApplication(), Search.class));
        assertEquals("Cold Waltz", search.getSupportActionBar().getTitle());
        assertEquals("Streetlight Waltz", rows(search));

        // Without "trackid" the subject itself is the query.
        search = openSearch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), Search.class)
                .putExtra(Intent.EXTRA_SUBJECT, "golden").putExtra(Intent.EXTRA_TEXT, "ignored"));
        // Here the subject alone decides the result, and the text "ignored" plays no part.
        assertEquals("Golden Hour", rows(search));
    }

    @Test
    public void suggestionsComeFromLastFmOnlyFromTheThirdLetter() {
        Search search = openSearch("harbour");
        final SearchView view = (SearchView) MenuItemCompat.getActionView(menu(search).findItem(R.id.action_search));
        // Two letters start no loader and set no suggestions adapter, even after 1000 ms.
        view.setQuery("ha", false);
        Screens.settle(1000);
        assertNull(search.getSupportLoaderManager().getLoader(0));
        assertNull(view.getSuggestionsAdapter());

        // Three letters start loader 0. Its cursor has one row whose column 1 reads "Velvet
        // Harbor".
        view.setQuery("har", false);
        Screens.settleUntil(() -> view.getSuggestionsAdapter() != null);
        assertNotNull(search.getSupportLoaderManager().getLoader(0));
        Cursor suggestions = view.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Velvet Harbor", suggestions.getString(1));
    }

    @Test
    public void queriesAreKeptAsRecentSuggestions() {
        openSearch("steel river");
        // The test waits, because the query shows up among recent suggestions only some time after
        // the screen opens.
        Screens.settleUntil(() -> recent("steel").getCount() > 0);
        Cursor recent = recent("steel");
        assertEquals(1, recent.getCount());
        recent.moveToFirst();
        assertEquals("steel river", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        // Only queries matching the typed text are returned.
        assertEquals(0, recent("harbour").getCount());
    }

    /** The recent queries the suggestion provider offers for the typed text. */
    static Cursor recent(String typed) {
        // Queries the provider's search_suggest_query path, passing the typed text as the
        // selection argument.
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.renrovan.media.tools.CustomSuggestionProvider/search_suggest_query"),
                null, " ?", new String[]{typed}, null);
    }

    @Test
    public void aQueryWithoutResultsSaysNothingWasFound() {
        Search search = openSearch("no such song");
        assertEquals(0, list(search).getAdapter().getCount());
        // With no results, the not-found text is shown and the progress bar is gone.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tvNotFound).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
    }
}
