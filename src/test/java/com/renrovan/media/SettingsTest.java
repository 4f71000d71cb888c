/*
 * Checks that each control on the settings screen writes to the store its reader uses. A MusicApp
 * setting is observed through MainActivity's Back handling, a SettingsManager flag through
 * SettingsManager.isValue, and the scrobble spinner and downloads field through MusicApp getters.
 * It then fills and clears the saved radio countries and follows the link to the services screen.
 * All steps share one MainActivity, so each one leaves no dialog open for the next.
 */
package com.renrovan.media;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrovan.media.fragments.ServicesFragment;
import com.renrovan.media.fragments.SettingsFragment;
import com.renrovan.media.tools.SettingsManager;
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
public class SettingsTest {

    @Test
    public void settingsAreWrittenWhereTheirReadersLookAndListsAreCleared() {
        MainActivity activity = Screens.startMain();
        MusicApp app = (MusicApp) activity.getApplication();
        Screens.drawer(activity).navigate(MainActivity.NAV_SETTINGS);
        Screens.settleUntil(() -> Screens.shown(activity) instanceof SettingsFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());

        // A MusicApp setting: MainActivity's Back reads it and asks to exit at once.
        activity.findViewById(R.id.setOnBack).performClick();
        // After the setOnBack click, a single Back must raise the exit dialog; it is cancelled so
        // the activity stays open for the steps below.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Exit the app?", ((TextView) exit.findViewById(R.id.tvMsg)).getText().toString());
        exit.findViewById(R.id.btnCancel).performClick();

        // A SettingsManager flag: the adapters read it from SettingsManager's store, unset as off.
        CheckBox repeat = (CheckBox) activity.findViewById(R.id.setByArtist).getRootView().findViewWithTag("media_player_repeat");
        assertFalse(repeat.isChecked());
        repeat.performClick();
        assertTrue(SettingsManager.isValue(app, "media_player_repeat", false));

        ((Spinner) activity.findViewById(R.id.setScrobbleInterval)).setSelection(2);
        // The selection is applied only after the host lets time pass; the third entry of the
        // spinner is expected to give 60000 ms.
        Screens.settle(500);
        assertEquals(60000, app.getLastfmScrobbleTimeInterval());
        ((EditText) activity.findViewById(R.id.setDownloadsPath)).setText("/sdcard/Songs");
        // Unlike the spinner, this is read back without settling, so the path must be stored as
        // soon as the text changes.
        assertEquals("/sdcard/Songs", app.getDownloadsPath());

        // A country is added and saved first, so the clear button has a non-empty saved list to
        // empty.
        app.putRadioCountry("de");
        app.saveRadioCountriesList();
        activity.findViewById(R.id.clearRadioCountries).performClick();
        assertTrue(app.getRadioCountryList().isEmpty());
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.openServices).performClick();
        Screens.settleUntil(() -> Screens.shown(activity) instanceof ServicesFragment);
        assertEquals("Services", activity.getSupportActionBar().getTitle());
    }
}
