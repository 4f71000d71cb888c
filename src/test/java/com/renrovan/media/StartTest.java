/*
 * Checks the app's state at start. The first test launches MainActivity and reads the defaults it
 * sets up: sync on, the favourite genres, the Popular fragment with its title, the drawer entries
 * and the options menu. The second test stores both passwords through MusicApp, checks that the
 * getters return them, and then reads the raw preference files to show that the plain text appears
 * in neither.
 */
package com.renrovan.media;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;

import com.renrovan.media.fragments.PopularFragment;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.support.v7.view.menu.MenuBuilder;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensPopularWithDrawerDefaultGenresAndMenu() {
        MainActivity activity = Screens.startMain();
        MusicApp app = (MusicApp) activity.getApplication();

        assertTrue(app.isSyncOn());
        // The favourite list is expected to hold 39 genres, with Jazz at index 13 of the tag list.
        assertEquals(39, app.getFavoriteGenreList().size());
        assertEquals("Jazz", app.getFavoriteGenreTags().get(13).getName());
        assertTrue(Screens.shown(activity) instanceof PopularFragment);
        assertEquals("Popular", activity.getSupportActionBar().getTitle());
        // The drawer fragment's root view is its ListView, which must hold 13 entries.
        assertEquals(13, ((ListView) Screens.drawer(activity).getView()).getAdapter().getCount());

        // The menu is built with MenuBuilder and passed to onCreateOptionsMenu, so items and their
        // visibility can be read without a toolbar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_search).getActionView());
        assertFalse(menu.findItem(R.id.action_friends).isVisible());
        assertTrue(menu.findItem(R.id.action_equalizer).isVisible());
        assertNotNull(menu.findItem(R.id.action_help));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void passwordsAreKeptEncrypted() {
        MusicApp app = (MusicApp) RuntimeEnvironment.getApplication();
        app.setLastFMPassword("lastfm-secret");
        app.setVKPassword("vk-secret");
        assertEquals("lastfm-secret", app.getLastFMPassword());
        assertEquals("vk-secret", app.getVKPassword());
        Map<String, ?> stored = app.getSharedPreferences("secure_preferences", 0).getAll();
        // Two entries means each password takes exactly one value in that file, and nothing else
        // is written there.
        assertEquals(2, stored.size());
        for (Object value : stored.values()) {
            // The check is a substring test on every stored value, so neither stored form may
            // contain the plain word.
            assertFalse(String.valueOf(value).contains("secret"));
        }
        // The default preferences must not hold the plain password either.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("vk-secret"));
    }
}
