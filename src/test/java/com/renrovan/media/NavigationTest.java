/*
 * Checks MainActivity's back handling and how the albums section depends on favourite genres. Back
 * is expected to revisit the sections opened from the drawer in reverse order, down to Popular as
 * the first screen. After that, back shows an exit dialog whose cancel keeps the activity and
 * whose OK finishes it. With the on-back-press setting on, the dialog appears at once, and opening
 * albums with no favourite genres leads to the genre list and a toast.
 */
package com.renrovan.media;

import android.app.Dialog;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.renrovan.media.fragments.AlbumListFragment;
import com.renrovan.media.fragments.GenreListFragment;
import com.renrovan.media.fragments.PopularFragment;
import com.renrovan.media.fragments.RadioFragment;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void backWalksTheHistoryThenAsksToExit() {
        MainActivity activity = Screens.startMain();
        Screens.drawer(activity).navigate(MainActivity.NAV_GENRE_LIST);
        Screens.settle(500);
        Screens.drawer(activity).navigate(MainActivity.NAV_RADIO);
        Screens.settle(500);
        assertTrue(Screens.shown(activity) instanceof RadioFragment);
        assertEquals("Radio", activity.getSupportActionBar().getTitle());

        // Back goes from Radio to the genre list, and then to Popular, the section the activity
        // starts on.
        activity.onBackPressed();
        Screens.settle(500);
        assertTrue(Screens.shown(activity) instanceof GenreListFragment);
        activity.onBackPressed();
        Screens.settle(500);
        assertTrue(Screens.shown(activity) instanceof PopularFragment);

        // With no earlier section left, back asks for confirmation instead of finishing, and
        // cancel leaves the activity running.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Exit the app?", ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksAtOnceWhenTheSettingSaysSo() {
        MainActivity activity = Screens.startMain();
        Screens.drawer(activity).navigate(MainActivity.NAV_GENRE_LIST);
        Screens.settle(500);
        ((MusicApp) activity.getApplication()).setIsOnBackPress(true);
        // With the setting on, back shows the dialog even though Popular lies behind the genre
        // list.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void albumsTakeAFavoriteGenreOrSendToTheGenreList() {
        MainActivity activity = Screens.startMain();
        MusicApp app = (MusicApp) activity.getApplication();
        Screens.drawer(activity).navigate(MainActivity.NAV_ALBUMS);
        Screens.settle(500);
        assertTrue(Screens.shown(activity) instanceof AlbumListFragment);
        // Albums put the action bar in list navigation mode for the genre picker; the test expects
        // favourite genres to be present without being set up.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());

        app.clearFavoriteGenreList();
        // With the favourite list emptied, the same navigation ends on the genre list, and a toast
        // asks for genres first.
        Screens.drawer(activity).navigate(MainActivity.NAV_ALBUMS);
        Screens.settle(1500);
        assertTrue(Screens.shown(activity) instanceof GenreListFragment);
        assertEquals("Select your favorite genres first", ShadowToast.getTextOfLatestToast());
    }
}
