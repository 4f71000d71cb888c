/*
 * Opens the radio screen through the drawer under a given locale. It checks the station list, the
 * play intent, favourites stored in a file, and the country dialog. openRadio waits until
 * RadioFragment is shown and its empty text is no longer "Loading…". chooseCountry drives the
 * country dialog and waits for the reload. Under ru-rRU, stations of a default country are listed
 * at once; under en-rUS no country is chosen and the list starts empty.
 */
package com.renrovan.media;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.fragments.RadioFragment;
import com.renrovan.media.player.RadioService;
import com.renrovan.media.tools.RadioInfo;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private static ListView openRadio(MainActivity activity) {
        Screens.drawer(activity).navigate(MainActivity.NAV_RADIO);
        // The one-argument settleUntil stops after 300 rounds without failing. A list that never
        // loads is caught by the assertions that follow.
        Screens.settleUntil(() -> Screens.shown(activity) instanceof RadioFragment && loaded(activity));
        return ((RadioFragment) Screens.shown(activity)).getListView();
    }

    private static boolean loaded(MainActivity activity) {
        // Any text other than "Loading…" counts as loaded, including the prompt shown when no
        // country is chosen.
        return !"Loading…".equals(((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
    }

    private static String name(ListView list, int position) {
        // Adapter items are RadioInfo objects.
        return ((RadioInfo) list.getAdapter().getItem(position)).getName();
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void stationsOfTheDefaultCountryPlayAndAFavouriteComesBackFromItsFile() throws Exception {
        MainActivity activity = Screens.startMain();
        MusicApp app = (MusicApp) activity.getApplication();
        ListView list = openRadio(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Volga Classic", name(list, 0));

        // Tapping the first station stores it as the app's radio and starts RadioService with the
        // PLAY action.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.renrovan.radio.action.PLAY", play.getAction());
        assertEquals("Volga Classic", app.getRadio().getName());
        assertEquals("http://media.example/radio/volga-classic", app.getRadio().getURL());

        // The favourite button on row 1 writes a single line to the favourites file: name and
        // country joined by ";".
        list.getAdapter().getView(1, null, list).findViewById(R.id.radioFavorite).performClick();
        assertEquals(Collections.singletonList("Taiga Dance;ru"),
                Files.readAllLines(new File(app.getFavoriteRadioListPath()).toPath()));
        ((CheckBox) activity.findViewById(R.id.radioFavorites)).performClick();
        // After the favourites box is clicked, the list shows that one station with its URL.
        Screens.settleUntil(() -> list.getAdapter().getCount() > 0);
        assertTrue(SettingsManager.isValue(app, SettingsManager.TAG_TOGGLE_RADIO_FAVORITES, false));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Taiga Dance", name(list, 0));
        assertEquals("http://media.example/radio/taiga-dance", ((RadioInfo) list.getAdapter().getItem(0)).getURL());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void withoutADefaultCountryCountriesAreAddedAndRemovedInTheDialog() {
        MainActivity activity = Screens.startMain();
        MusicApp app = (MusicApp) activity.getApplication();
        ListView list = openRadio(activity);
        // No country is stored, so the list is empty and shows the prompt.
        assertTrue(app.getRadioCountryList().isEmpty());
        TextView empty = (TextView) activity.findViewById(android.R.id.empty);
        assertEquals("Choose the countries of the stations", empty.getText().toString());

        chooseCountry(activity, "Germany (de)");
        assertEquals(Collections.singletonList("de"), app.getRadioCountryList());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Rhein Blues", name(list, 0));

        // Choosing the same country again removes it, which empties the list and brings the prompt
        // back.
        chooseCountry(activity, "Germany (de)");
        assertTrue(app.getRadioCountryList().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Choose the countries of the stations", empty.getText().toString());
    }

    /** Opens the country dialog, toggles the country and confirms. */
    private static void chooseCountry(MainActivity activity, String country) {
        // The previous latest dialog is kept, so the wait below ends only when a new dialog
        // appears.
        final Dialog shown = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btnRadioCountries).performClick();
        Screens.settleUntil(() -> ShadowDialog.getLatestDialog() != shown);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // The test expects the dialog to offer four countries.
        assertEquals(4, items.getAdapter().getCount());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their text, for example "Germany (de)", and clicked to toggle
            // them.
            if (country.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        // The positive button confirms the choice. The wait ends once the dialog is closed and the
        // list has reloaded.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settleUntil(() -> !dialog.isShowing() && loaded(activity));
    }
}
