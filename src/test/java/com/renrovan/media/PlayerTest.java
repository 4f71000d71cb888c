/*
 * Drives MusicService and RadioService with the same intents the screens, the widget and the
 * equalizer dialog send. It then checks the ordered status codes that come back on the
 * ACTION_STATE local broadcast, along with files on disk, dialogs and service fields. setUp clears
 * the LocalBroadcastManager singleton and registers one receiver that appends each broadcast
 * status to mStates. send builds a command, starts it and waits, and states compares the whole
 * recorded list. Because mStates grows for the whole test, each states call lists every code seen
 * so far, in order.
 */
package com.renrovan.media;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrovan.media.player.MusicService;
import com.renrovan.media.player.RadioService;
import com.renrovan.media.tools.Const;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.MusicAppWidget;
import com.renrovan.stub.StubServer;

import de.umass.lastfm.Caller;
import de.umass.lastfm.Result;
import de.umass.lastfm.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player jobs through the intents the screens and the widget send, with the state that comes
 * back to the screen (MusicService.ACTION_STATE).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Stream URL that most tests play; the tests expect each download of it to be 8064 bytes long.
     */
    private static final String TRACK = "http://media.example/audio/song.mp3";
    /**
     * Status extras in arrival order, filled by the receiver in setUp. JUnit creates a new
     * instance for each test method, so every test starts with an empty list.
     */
    private final List<Integer> mStates = new ArrayList<>();
    private MusicApp mApp;

    @Before
    public void setUp() throws Exception {
        // Started before each test, ahead of any command sent to the player.
        StubServer.start();
        mApp = (MusicApp) RuntimeEnvironment.getApplication();
        // The broadcast manager is a static that outlives each test's application and screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Getting the instance after the reset builds a new manager bound to mApp, and this
        // receiver is registered on that manager.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state broadcast that carries no EXTRA_STATUS is recorded as 0.
                mStates.add(intent.getIntExtra(MusicService.EXTRA_STATUS, 0));
            }
        }, new IntentFilter(MusicService.ACTION_STATE));
    }

    private void send(String action, String data, String name) {
        // The service is chosen from the action text. An action such as
        // "com.renrovan.radio.action.PLAY" contains "radio" and goes to RadioService. Music
        // actions such as "com.renrovan.media.player.action.URL" do not, so they go to
        // MusicService.
        Intent intent = new Intent(mApp, action.contains("radio") ? RadioService.class : MusicService.class).setAction(action);
        // With no data the intent carries no URI and no track extras, which is how pause, play,
        // exit and audio-focus commands are sent.
        if (data != null) {
            // The artist is always "Artist", so a track sent as "Song" is shown and saved as
            // "Artist - Song".
            intent.setData(Uri.parse(data)).putExtra("track_name", name).putExtra("track_artist", "Artist");
        }
        mApp.startService(intent);
        // Every command is followed by Host.settle(300) before the caller checks states.
        Host.settle(300);
    }

    private void states(Integer... expected) {
        // Compares the whole history rather than the latest code, so one extra or missing
        // broadcast anywhere fails the test.
        assertEquals(Arrays.asList(expected), mStates);
    }

    @Test
    public void playsPausesResumesTheSameTrackAndMovesOnAtItsEnd() {
        // Starting a stream records 1 and then 6.
        send(MusicService.ACTION_URL, TRACK, "Song");
        states(1, 6);
        // Pause and then play, both without data, add 4 and then 6.
        send(MusicService.ACTION_PAUSE, null, null);
        send(MusicService.ACTION_PLAY, null, null);
        states(1, 6, 4, 6);
        // Only after a further 2000 ms wait does exactly one more code, 2, appear.
        Host.settle(2000);
        states(1, 6, 4, 6, 2);
    }

    @Test
    public void aTrackTappedInPopularPlaysPausesResumesAndMovesOnThroughTheService() {
        // Set before buildMain, so the main screen starts with this setting.
        mApp.setIsTopOverall(true);
        ActivityController<MainActivity> main = Screens.buildMain();
        Host.settle(4000);
        ListFragment popular = (ListFragment) Screens.shown(main.get());
        // The same row view is tapped three times. The first tap gives 1, 6, the second adds 4 and
        // the third adds 6.
        View row = popular.getListAdapter().getView(0, null, popular.getListView());
        row.performClick();
        Host.settle(1000);
        states(1, 6);
        row.performClick();
        Host.settle(300);
        row.performClick();
        Host.settle(300);
        states(1, 6, 4, 6);
        // Three seconds later, 2, 1, 6 follow with no tap, and the play is entered into mApp's
        // history.
        Host.settle(3000);
        states(1, 6, 4, 6, 2, 1, 6);
        assertTrue(mApp.getHistory().size() > 0);
        // Runs the screen through pause, stop and destroy before the test ends.
        main.pause().stop().destroy();
    }

    @Test
    public void aStreamThatCannotLoadIsAnError() {
        // An address under /missing/ is expected to give 1 then 3, not 1 then 6.
        send(MusicService.ACTION_URL, "http://media.example/missing/song.mp3", "Song");
        states(1, 3);
    }

    @Test
    public void playsALocalFile() throws Exception {
        // The file goes into the downloads folder. mkdirs creates the folder if needed, and
        // Files.copy without options fails if local.mp3 already exists.
        File file = new File(mApp.getDownloadsPath(), "local.mp3");
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/audio/track.mp3").toPath(), file.toPath());
        send(MusicService.ACTION_START, Uri.fromFile(file).toString(), "Local");
        states(1, 6);
    }

    @Test
    public void downloadsATrackAsArtistTitleIntoThePlaylistAndAVideoUnderItsName() throws Exception {
        mApp.setCanDownload(true);
        send(MusicService.ACTION_URL, TRACK, "Song");
        // With no track_name, the audio download is named from the playing track, "Artist -
        // Song.mp3". This is why the URL play comes first.
        mApp.startService(new Intent(mApp, MusicService.class).setAction(MusicService.ACTION_DOWNLOAD).putExtra("track_uri", TRACK));
        // With is_video and a track_name, the file goes to the video folder under exactly that
        // name.
        mApp.startService(new Intent(mApp, MusicService.class).setAction(MusicService.ACTION_DOWNLOAD)
                .putExtra("track_uri", TRACK).putExtra("track_name", "clip.mp4").putExtra("is_video", true));
        Host.settle(1000);
        File track = new File(mApp.getDownloadsPath() + "/Artist - Song.mp3");
        assertEquals(8064, track.length());
        assertEquals(8064, new File(mApp.getDownloadsVideoPath() + "/clip.mp4").length());
        // Only the audio file's absolute path is written to the downloads playlist; the video is
        // not listed.
        assertEquals(Arrays.asList(track.getAbsolutePath()),
                Files.readAllLines(new File(mApp.getDownloadsPlaylistPath()).toPath()));

        MainActivity activity = Screens.startMain();
        // Clears dialogs left from starting the screen, so the null check below sees only what
        // confirmDownload shows.
        ShadowDialog.reset();
        // For a file that does not exist, confirmDownload shows no dialog. For the existing
        // "Artist - Song.mp3" it shows one whose tvMsg names the track.
        activity.confirmDownload("Artist - New", new File(mApp.getDownloadsPath() + "/Artist - New.mp3"));
        assertNull(ShadowDialog.getLatestDialog());
        activity.confirmDownload("Artist - Song", track);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString().contains("Artist - Song"));
    }

    @Test
    public void scrobblesAfterTheIntervalOnlyWithASessionAndKeepsTheHistory() {
        // With the interval set to 1, the 1500 ms wait below covers it. The unchanged Caller
        // result then shows that nothing was sent without a session.
        mApp.setLastfmScrobbleInterval(1);
        // Caller's last result serves as a marker: assertSame checks that it is still the very
        // same object.
        Result before = Caller.getInstance().getLastResult();
        send(MusicService.ACTION_URL, TRACK, "Unsigned");
        Host.settle(1500);
        assertSame(before, Caller.getInstance().getLastResult());

        mApp.setLastFMSession(Session.createSession(Const.LASTFM_API_KEY, Const.LASTFM_API_SECRET, "session-1"));
        send(MusicService.ACTION_URL, TRACK, "Signed");
        // Polls for up to 30 × 100 ms until Caller holds a new result.
        for (int i = 0; i < 30 && Caller.getInstance().getLastResult() == before; i++) {
            Host.settle(100);
        }
        Result result = Caller.getInstance().getLastResult();
        assertTrue(result.isSuccessful());
        // The response's scrobble element names the second track, "Signed".
        assertEquals("Signed", result.getContentElement().getChild("scrobble").getChildText("track"));
        // Both plays are in the history, including the unsigned one, and the history file exists
        // under the app home path.
        assertEquals(2, mApp.getHistory().size());
        assertTrue(new File(mApp.getAppHomePath() + mApp.getString(R.string.app_history)).exists());
    }

    @Test
    public void givingUpAudioFocusPausesAndExitStops() {
        send(MusicService.ACTION_URL, TRACK, "Song");
        // Giving up focus adds only 4.
        send(MusicService.ACTION_GIVE_UP_AUDIO_FOCUS, null, null);
        states(1, 6, 4);
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // The service itself is the listener passed when audio focus is abandoned.
        assertSame(Host.service(MusicService.class), shadowOf(audio).getLastAbandonedAudioFocusListener());
        send(MusicService.ACTION_EXIT, null, null);
        assertNull(Host.service(MusicService.class));
    }

    @Test
    public void theWidgetFollowsThePlayerAndItsButtonsCommandIt() {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        // A widget placed before any play. Its launch button opens MainActivity once
        // Host.deliver() runs.
        View idle = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(MusicAppWidget.class, R.layout.music_app_widget));
        idle.findViewById(R.id.btnWLaunch).performClick();
        Host.deliver();
        assertTrue(Host.sOpened instanceof MainActivity);

        send(MusicService.ACTION_URL, TRACK, "Song");
        // A widget placed now asks the player (UPDATE_WIDGET) and shows the playing track.
        View view = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(MusicAppWidget.class, R.layout.music_app_widget));
        // While playing, the widget title reads "Artist - Song" and the toggle shows the pause
        // icon.
        Host.settle(100);
        assertEquals("Artist - Song", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(android.R.drawable.ic_media_pause, icon(view));
        // Toggling from the widget adds code 4 and switches the icon to play.
        view.findViewById(R.id.btnWToggle).performClick();
        Host.settle(100);
        states(1, 6, 4);
        assertEquals(android.R.drawable.ic_media_play, icon(view));
        // Download saves the track the widget shows.
        mApp.setCanDownload(true);
        // Each download click saves the track the widget shows at that moment: first "Song", then
        // "Second" after the new URL.
        view.findViewById(R.id.btnWDownload).performClick();
        send(MusicService.ACTION_URL, "http://media.example/audio/second.mp3", "Second");
        view.findViewById(R.id.btnWDownload).performClick();
        Host.settle(1000);
        assertTrue(new File(mApp.getDownloadsPath(), "Artist - Song.mp3").exists());
        assertTrue(new File(mApp.getDownloadsPath(), "Artist - Second.mp3").exists());
        // Exit hides the widget title.
        send(MusicService.ACTION_EXIT, null, null);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.title).getVisibility());
    }

    private static int icon(View widget) {
        // Returns the resource id the toggle's drawable was created from, for comparison with
        // android.R.drawable ids.
        return shadowOf(((ImageView) widget.findViewById(R.id.btnWToggle)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theRadioPlaysTheChosenStationAndStops() {
        // The station URL is set on the app's radio, because RadioService.ACTION_PLAY is sent with
        // no data.
        mApp.getRadio().setURL("http://media.example/radio/test-fm");
        send(RadioService.ACTION_PLAY, null, null);
        states(1, 6);
        // Stop abandons audio focus with the service as the listener, and exit then ends the
        // service.
        send(RadioService.ACTION_STOP, null, null);
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        assertSame(Host.service(RadioService.class), shadowOf(audio).getLastAbandonedAudioFocusListener());
        send(RadioService.ACTION_EXIT, null, null);
        assertNull(Host.service(RadioService.class));
    }

    @Test
    public void theChosenEqualizerPresetIsAppliedWhileTheEqualizerIsOn() {
        MainActivity activity = Screens.startMain();
        // Opens the equalizer dialog through the options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_equalizer));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking row 7 stores preset 7 and the setting text "Jazz".
        dialog.getListView().performItemClick(null, 7, 7);
        assertEquals(7, mApp.getEqualizerPreset());
        assertEquals("Jazz", mApp.getEqualizerSettings());

        send(MusicService.ACTION_URL, TRACK, "Song");
        // Read by reflection from the running service after a play.
        Equalizer equalizer = ReflectionHelpers.getField(Host.service(MusicService.class), "mEqualizer");
        assertEquals(7, equalizer.getCurrentPreset());
        assertTrue(equalizer.getEnabled());
        // With the equalizer turned off, the next play leaves mEqualizer null.
        mApp.setIsEqualizerEnabled(false);
        send(MusicService.ACTION_URL, TRACK, "Other");
        assertNull(ReflectionHelpers.getField(Host.service(MusicService.class), "mEqualizer"));
    }
}
