/*
 * Drives the services and sale screens of MainActivity under Robolectric, after reaching each one
 * through the drawer. On the services screen each sign-in is clicked first with a refused login
 * and then with an accepted one, and the test checks what MusicApp stores, which toast appears and
 * whether the sync checkbox stays checked. Sign-ins answer asynchronously, so each click is
 * followed by a Screens.settleUntil on the state it should produce before any assertion reads it.
 * ShadowToast keeps only the latest toast, so every toast check comes right after the click that
 * raised it.
 */
package com.renrovan.media;

import android.widget.CheckBox;
import android.widget.EditText;

import com.renrovan.media.fragments.SaleFragment;
import com.renrovan.media.fragments.ServicesFragment;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.SpacesSearch;
import com.renrovan.media.ui.YandexDisk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Returns true only when some toast has been shown and the latest one begins with the given
     * prefix; failure toasts end with a varying reason, so only the prefix is compared, and a null
     * text counts as no match.
     */
    private static boolean toastStarts(String text) {
        String toast = ShadowToast.getTextOfLatestToast();
        return toast != null && toast.startsWith(text);
    }

    @Test
    public void signInsFromTheServicesScreenTellFailuresAndSuccessAndItsEntriesOpen() {
        MainActivity activity = Screens.startMain();
        MusicApp app = (MusicApp) activity.getApplication();
        Screens.drawer(activity).navigate(MainActivity.NAV_SERVICES);
        // The views looked up by id below exist only once ServicesFragment is shown, so the test
        // waits for it after navigating.
        Screens.settleUntil(() -> Screens.shown(activity) instanceof ServicesFragment);

        // Clearing the token first means the wait below can only pass if the click obtained a new
        // one.
        app.setZaycevToken(null);
        activity.findViewById(R.id.zaycevSignIn).performClick();
        Screens.settleUntil(() -> app.getZaycevToken() != null);
        assertNotNull(app.getZaycevToken());

        // Refused sign-ins are told and turn the sync switch back off.
        ((EditText) activity.findViewById(R.id.lastfmUsername)).setText("nobody");
        ((EditText) activity.findViewById(R.id.lastfmPassword)).setText("wrong");
        CheckBox lastfm = (CheckBox) activity.findViewById(R.id.lastfmSync);
        lastfm.performClick();
        // The username is already stored at the click, before any sign-in answer, so it is
        // asserted without settling.
        assertEquals("nobody", app.getLastFMUsername());
        Screens.settleUntil(() -> toastStarts("Last.fm sign-in failed: "));
        assertTrue(toastStarts("Last.fm sign-in failed: "));
        // A refused sign-in must uncheck the box and leave sync off, which is also why the next
        // click on the same box checks it again.
        assertFalse(lastfm.isChecked());
        assertFalse(app.isSyncLastFM());
        ((EditText) activity.findViewById(R.id.lastfmUsername)).setText("alice");
        ((EditText) activity.findViewById(R.id.lastfmPassword)).setText("wonderland");
        lastfm.performClick();
        // Success is awaited through the session becoming non-null, and only then is the exact
        // toast compared.
        Screens.settleUntil(() -> app.getLastFMSession() != null);
        assertEquals("Signed in to Last.fm", ShadowToast.getTextOfLatestToast());
        assertTrue(app.isSyncLastFM());

        ((EditText) activity.findViewById(R.id.vkUsername)).setText("nobody");
        ((EditText) activity.findViewById(R.id.vkPassword)).setText("wrong");
        CheckBox vk = (CheckBox) activity.findViewById(R.id.vkSync);
        vk.performClick();
        // For this service the password, rather than the username, is asserted as stored at click
        // time.
        assertEquals("wrong", app.getVKPassword());
        Screens.settleUntil(() -> toastStarts("VK sign-in failed: "));
        assertTrue(toastStarts("VK sign-in failed: "));
        assertFalse(vk.isChecked());
        assertFalse(app.isSyncVK());
        ((EditText) activity.findViewById(R.id.vkUsername)).setText("anna@mail.example");
        ((EditText) activity.findViewById(R.id.vkPassword)).setText("anna-pass");
        vk.performClick();
        Screens.settleUntil(() -> app.isSyncVK());
        assertEquals("Signed in to VK", ShadowToast.getTextOfLatestToast());
        assertTrue(vk.isChecked());

        activity.findViewById(R.id.openYandexDisk).performClick();
        // getNextStartedActivity removes the recorded intent it returns, so each button's intent
        // is read before the next click.
        assertEquals(YandexDisk.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.openSpaces).performClick();
        assertEquals(SpacesSearch.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saleAsksTheStoreWhichAnswersUnpaid() {
        MainActivity activity = Screens.startMain();
        Screens.drawer(activity).navigate(MainActivity.NAV_SALE);
        Screens.settleUntil(() -> Screens.shown(activity) instanceof SaleFragment);
        assertEquals("Sale", activity.getSupportActionBar().getTitle());
        assertEquals("Not purchased", ((android.widget.TextView) activity.findViewById(R.id.saleStatus)).getText().toString());

        activity.findViewById(R.id.btnBuy).performClick();
        // Any toast ends the wait, since this test shows none before the buy click; the exact text
        // is compared next.
        Screens.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
        // The owned flag is read with false as its default, so it must have been left unset or
        // false, and the buy button must stay enabled.
        assertFalse(SettingsManager.isValue(activity, SettingsManager.TAG_OWNED, false));
        assertTrue(activity.findViewById(R.id.btnBuy).isEnabled());
    }
}
