/*
 * Drives the main screen's Last.fm sections (popular, albums, genres, favourites and history)
 * against the stubbed server. Each test opens a drawer section through open, which navigates,
 * settles and waits for a non-empty list. It then taps or long-taps rows built by row and checks
 * the intents, toasts, stored lists and adapter contents that result. awaitPlay is also used by
 * LastFMFriendsTest. The popular playback test destroys its screen at the end so that player
 * states cannot reach it later.
 */
package com.renrovan.media;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renrovan.media.adapters.HistoryAdapter;
import com.renrovan.media.fragments.AlbumListFragment;
import com.renrovan.media.fragments.FavoriteFragment;
import com.renrovan.media.fragments.GenreListFragment;
import com.renrovan.media.fragments.HistoryFragment;
import com.renrovan.media.fragments.PlayHistoryFragment;
import com.renrovan.media.fragments.PopularFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.LastFMTag;
import com.renrovan.media.tools.StoreList;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.GenreInfo;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LastFMScreensTest {

    private final MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();

    /** Shows the drawer section and waits until its list is filled. */
    private static ListFragment open(MainActivity activity, int section) {
        Screens.drawer(activity).navigate(section);
        // The fixed settle comes first so that Screens.shown returns the newly navigated fragment;
        // the wait after it then requires at least one row.
        Screens.settle(500);
        ListFragment shown = (ListFragment) Screens.shown(activity);
        Screens.settleUntil(() -> shown.getListAdapter() != null && shown.getListAdapter().getCount() > 0);
        return shown;
    }

    private static View row(ListFragment fragment, int position) {
        // Passing null as the convert view asks the adapter for a new row on each call, so rows
        // from earlier calls are never reused.
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    /** The next URL intent the app sent MusicService. */
    static Intent awaitPlay() {
        Intent[] found = new Intent[1];
        Screens.settleUntil(() -> {
            Intent intent;
            // Each poll drains the application's started-service queue and drops intents with any
            // other action; they are consumed and lost. Polling goes on until a URL intent turns
            // up.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if ("com.renrovan.media.player.action.URL".equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String names(ListAdapter adapter) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Joins the names with ", " and adds no separator after the last one; three tracks A,
            // B, C give "A, B, C".
            text.append(((Track) adapter.getItem(i)).getName()).append(i + 1 < adapter.getCount() ? ", " : "");
        }
        return text.toString();
    }

    @Test
    public void popularPlaysTheTappedTrackOnceItsStreamIsFoundAndMovesOnAtItsEnd() {
        app.setIsTopOverall(true);
        org.robolectric.android.controller.ActivityController<MainActivity> main = Screens.buildMain();
        MainActivity activity = main.get();
        Screens.settle(4000);
        ListFragment popular = open(activity, MainActivity.NAV_POPULAR);
        // With the top-overall setting, the unfiltered chart gives sixteen rows.
        assertEquals(16, popular.getListAdapter().getCount());

        row(popular, 0).performClick();
        Intent play = awaitPlay();
        assertEquals("http://media.example/audio/neon-steps.mp3", play.getDataString());
        assertEquals("Pixel Parade", play.getStringExtra("track_artist"));
        // The popular fragment must be recorded as the source of the playback before completion is
        // simulated below.
        assertTrue(app.compareFragmentToPlay("PopularFragment"));

        ((PopularFragment) popular).onPlayerState(MusicService.STATUS_COMPLETED);
        // After onPlayerState is called directly with STATUS_COMPLETED, the fragment is expected
        // to start the next track, which is checked through the next URL intent's track name.
        assertEquals("Frozen Harbour", awaitPlay().getStringExtra("track_name"));
        // Player states of later tests must not reach this screen.
        main.pause().stop().destroy();
    }

    @Test
    public void popularTakesTheChartWithoutFavouriteGenresElseOneOrAllOfThem() {
        // With no favourite genres, the section falls back to the overall chart of sixteen tracks.
        app.clearFavoriteGenreList();
        MainActivity activity = Screens.startMain();
        PopularFragment popular = (PopularFragment) open(activity, MainActivity.NAV_POPULAR);
        assertEquals(16, popular.getListAdapter().getCount());

        app.putFavoriteGenre("blues");
        ListAdapter chart = popular.getListAdapter();
        popular.refresh();
        // refresh gives the list a new adapter, so the wait compares object identity with the old
        // one instead of counts, which could match by chance.
        Screens.settleUntil(() -> popular.getListAdapter() != chart);
        // With one favourite genre, blues, the list becomes that genre's three tracks.
        assertEquals("Blue Lantern, Muddy Crossroads, Cotton Moon", names(popular.getListAdapter()));

        app.putFavoriteGenre("jazz");
        // With two favourites and the by-favourite-genre setting on, the expected list is the same
        // three blues tracks followed by one more.
        app.setIsTopByFavoriteGenre(true);
        ListAdapter blues = popular.getListAdapter();
        popular.refresh();
        Screens.settleUntil(() -> popular.getListAdapter() != blues);
        assertEquals("Blue Lantern, Muddy Crossroads, Cotton Moon, Midnight Tide", names(popular.getListAdapter()));
    }

    @Test
    public void albumsFollowTheGenreSpinnerOpenSearchAndLeaveTheLibrary() {
        Screens.lastFMUser("alice", "wonderland");
        app.setCurrentAlbumGenre("rock");
        MainActivity activity = Screens.startMain();
        // Waits for the sign-in set up by Screens.lastFMUser, because the long-clicks later act on
        // that user's library.
        Screens.settleUntil(() -> app.getLastFMSession() != null);
        ListFragment albums = open(activity, MainActivity.NAV_ALBUMS);
        assertEquals(3, albums.getListAdapter().getCount());

        row(albums, 0).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Search.class.getName(), search.getComponent().getClassName());
        // A tap opens Search with a query made of the artist and the album title, joined by a
        // space.
        assertEquals("Northern Lights Band Cold Towns", search.getStringExtra("query"));

        // A long-click removes the album from the library and drops its row, leaving two; the
        // toast names the album.
        row(albums, 0).performLongClick();
        Screens.settleUntil(() -> albums.getListAdapter().getCount() == 2);
        assertEquals("Cold Towns was removed from your library", ShadowToast.getTextOfLatestToast());
        row(albums, 0).performLongClick();
        // The same long-click on the new first row fails with "Album not in library", and the
        // count stays at two.
        Screens.settleUntil(() -> "Album not in library".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, albums.getListAdapter().getCount());

        int jazz = 0;
        // Finds jazz's index among the favourite tags sorted by name, which the test expects to be
        // the order of the action bar's genre list.
        while (!sortedFavourite(jazz).getCode().equals("jazz")) {
            jazz++;
        }
        // Selecting that item must change both the stored current album genre and the genre of the
        // album fragment shown.
        activity.getSupportActionBar().setSelectedNavigationItem(jazz);
        Screens.settle(1000);
        assertEquals("jazz", app.getCurrentAlbumGenre());
        AlbumListFragment shown = (AlbumListFragment) Screens.shown(activity);
        assertEquals("jazz", shown.getGenreCode());
    }

    private LastFMTag sortedFavourite(int index) {
        java.util.List<LastFMTag> tags = app.getFavoriteGenreTags();
        // The sort uses String.compareTo on display names, so it is case-sensitive, and it sorts
        // the returned list in place.
        java.util.Collections.sort(tags, (a, b) -> a.getName().compareTo(b.getName()));
        return tags.get(index);
    }

    @Test
    public void genresKeepTheCheckedFavouritesAndOpenTheGenreWiki() {
        app.clearFavoriteGenreList();
        MainActivity activity = Screens.startMain();
        GenreListFragment genres = (GenreListFragment) open(activity, MainActivity.NAV_GENRE_LIST);
        int blues = 0;
        // Looks up blues in the adapter by code instead of assuming a fixed row.
        while (!((LastFMTag) genres.getListAdapter().getItem(blues)).getCode().equals("blues")) {
            blues++;
        }
        CheckBox check = (CheckBox) row(genres, blues).findViewById(R.id.check);
        assertFalse(check.isChecked());
        // Checking the box marks blues as a favourite; the info button on a freshly built row then
        // starts the genre page.
        check.performClick();
        row(genres, blues).findViewById(R.id.infoGenre).performClick();
        // The test leaves the section before it reads the stored list, and expects the checked
        // favourites to be written to the file by then.
        Screens.drawer(activity).navigate(MainActivity.NAV_RADIO);
        Screens.settle(500);
        assertEquals("[blues]", new StoreList().load(app.getFavoriteGenreListPath()).toString());

        Intent info = shadowOf(activity).getNextStartedActivity();
        // The genre page gets the tag URL built from Const.LASTFM_TAG_URL and the code, plus the
        // genre's display name.
        assertEquals(String.format(Const.LASTFM_TAG_URL, "blues"), info.getStringExtra("url"));
        assertEquals("Blues", info.getStringExtra("name"));
        GenreInfo genreInfo = Robolectric.buildActivity(GenreInfo.class, info).setup().get();
        TextView wiki = (TextView) genreInfo.findViewById(R.id.wiki);
        // The wiki text arrives later, so the test waits for any text before matching its opening
        // words.
        Screens.settleUntil(() -> wiki.getText().length() > 0);
        assertTrue(wiki.getText().toString().startsWith("Blues is music built on the twelve-bar form"));
    }

    @Test
    public void favouritesAreTheLovedTracksAndUnloveTellsWhatLastFMRefused() throws Exception {
        Screens.lastFMUser("alice", "wonderland");
        MainActivity activity = Screens.startMain();
        Screens.settleUntil(() -> app.getLastFMSession() != null);
        FavoriteFragment favorite = (FavoriteFragment) open(activity, MainActivity.NAV_FAVORITE);
        // The signed-in user's loved tracks, in the order the list shows them.
        assertEquals("Golden Hour, Neon Steps, Frozen Harbour", names(favorite.getListAdapter()));

        // Unloved elsewhere meanwhile: Last.fm refuses, the row stays.
        de.umass.lastfm.Track.unlove("Pixel Parade", "Neon Steps", app.getLastFMSession());
        // Row 1 was unloved directly through the library just above, so Last.fm refuses the app's
        // unlove, the toast repeats the refusal and the row stays.
        row(favorite, 1).performLongClick();
        Screens.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Track not loved", ShadowToast.getTextOfLatestToast());
        // Row 0 is still loved, so its long-click removes it and leaves the other two rows in
        // order.
        row(favorite, 0).performLongClick();
        Screens.settleUntil(() -> favorite.getListAdapter().getCount() == 2);
        assertEquals("Neon Steps, Frozen Harbour", names(favorite.getListAdapter()));
    }

    @Test
    public void historyListsTodaysTracksNewestFirstAndARowSearchesForIt() throws Exception {
        app.putTrackToHistory(new Track("Quiet Pines", "Pine Needles"));
        // The pause keeps the two entries from sharing a timestamp, which fixes the newest-first
        // order: the entry added second comes first.
        Thread.sleep(5);
        app.putTrackToHistory(new Track("Delta Crows", "Cotton Moon"));
        MainActivity activity = Screens.startMain();
        HistoryFragment history = (HistoryFragment) open(activity, MainActivity.NAV_HISTORY);
        assertEquals(2, history.getListAdapter().getCount());
        View first = row(history, 0);
        assertEquals("Delta Crows - Cotton Moon", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Both entries are from today, so only the first row shows the day header and the second
        // row hides it.
        assertEquals("Today", ((TextView) first.findViewById(R.id.header)).getText().toString());
        assertEquals(View.GONE, row(history, 1).findViewById(R.id.header).getVisibility());

        first.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The search query puts the two parts in the opposite order to the row title.
        assertEquals("Cotton Moon - Delta Crows", intent.getStringExtra("query"));
        Search search = SearchTest.openSearch(intent);
        assertEquals("Cotton Moon", SearchTest.rows(search));
        SearchTest.OPENED.remove(0).pause().stop().destroy();
    }

    @Test
    public void withLastFMSyncTheHistoryIsTheRecentTracksByDay() {
        Screens.lastFMUser("alice", "wonderland");
        MainActivity activity = Screens.startMain();
        // With a Last.fm user set, the history section is the play-history fragment.
        PlayHistoryFragment history = (PlayHistoryFragment) open(activity, MainActivity.NAV_HISTORY);
        HistoryAdapter adapter = (HistoryAdapter) history.getListAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("Midnight Tide", adapter.getItem(0).getName());
        // The three recent tracks fall into three sections by age: today, last week and last
        // month.
        assertEquals("Today", adapter.getSections()[adapter.getSectionForPosition(0)]);
        assertEquals("Last week", adapter.getSections()[adapter.getSectionForPosition(1)]);
        assertEquals("Last month", adapter.getSections()[adapter.getSectionForPosition(2)]);
    }
}
