package com.renrovan.media;

import android.view.Menu;
import android.widget.ListView;

import com.renrovan.media.fragments.PopularFragment;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import android.support.v7.view.menu.MenuBuilder;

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

        assertEquals(39, app.getFavoriteGenreList().size());
        assertEquals("Jazz", app.getFavoriteGenreTags().get(13).getName());
        assertTrue(Screens.shown(activity) instanceof PopularFragment);
        assertEquals("Popular", activity.getSupportActionBar().getTitle());
        assertEquals(13, ((ListView) Screens.drawer(activity).getView()).getAdapter().getCount());

        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_search).getActionView());
        assertFalse(menu.findItem(R.id.action_friends).isVisible());
        assertTrue(menu.findItem(R.id.action_equalizer).isVisible());
        assertNotNull(menu.findItem(R.id.action_help));
        assertNotNull(menu.findItem(R.id.action_settings));
    }
}
