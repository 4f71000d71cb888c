/*
 * Exercises the app's VK integration end to end under Robolectric, against the VK SDK and an HTTP
 * server that the tests also query through VKUtil.httpGet. Each test signs in by setting
 * MusicApp's sync flag, username, password and trust flag, then starts MainActivity through signIn
 * or startMain. The listener installed in listen appends each auth outcome to mAuth, which tests
 * compare as an ordered list. Every controller goes into mOpened so close can tear the screens
 * down. Screens that the app asks for are not started on their own, so started pulls the next
 * intent and open builds that activity from it. Background work is awaited with until, which
 * settles in 100 ms steps for up to ten seconds. count reads the user's audio or video totals back
 * from the server to prove that adds landed.
 */
package com.renrovan.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.fragments.BaseListFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.ui.Friends;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.VKFriendMusic;
import com.renrovan.media.ui.VKFriendVideo;
import com.renrovan.media.ui.VKPhotoSlideshow;
import com.renrovan.media.ui.VKSearch;
import com.renrovan.media.ui.VKWall;
import com.renrovan.media.ui.YoutubeSearch;
import com.vk.ex.VKApiConstEx;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKOpenAuthActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VK: sign-in (E1), friends' music, videos, wall and photos (E2), search (E3), popular and streams (E4). */
@RunWith(RobolectricTestRunner.class)
public class VKTest {

    /**
     * The Robolectric application, cast so tests can change its VK settings and register the auth
     * listener.
     */
    private final MusicApp mApp = (MusicApp) RuntimeEnvironment.getApplication();
    /**
     * Auth outcomes in arrival order: "success", "credentials", or the error code and message
     * joined by a space, where a null message appears as the word null.
     */
    private final List<String> mAuth = new ArrayList<>();
    /**
     * Every controller built through startMain or start, each taken down by close after the test.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Before
    public void listen() {
        // The VK stand-in's statics outlive a test: forget the last test's screen.
        VKUIHelper.onDestroy(VKUIHelper.getTopActivity());
        // Registered before each test so every sign-in the test triggers is recorded in mAuth.
        mApp.setOnVKAuthListener(new MusicApp.OnVKAuthListener() {
            public void onVKAuthSuccess() {
                mAuth.add("success");
            }

            public void onVKAuthFail(VKError error) {
                mAuth.add(error.errorCode + " " + error.errorMessage);
            }

            public void onVKAuthNeedCredentials() {
                mAuth.add("credentials");
            }
        });
    }

    /** Screens left open would take the player states of later tests. */
    @After
    public void close() {
        for (ActivityController<?> screen : mOpened) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void signsInWithThePasswordOnceThenWithTheStoredToken() {
        // The first start signs in with the password and stores the token under VK_ACCESS_TOKEN.
        signIn("anna");
        VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(mApp, "VK_ACCESS_TOKEN");
        assertEquals("101", token.userId);
        // With the password cleared, the second start can only succeed from the stored token, so
        // there must be two successes and the SDK must hold the same access token.
        mApp.setVKPassword("");
        startMain();
        assertEquals(Arrays.asList("success", "success"), mAuth);
        assertEquals(token.accessToken, VKSdk.getAccessToken().accessToken);
    }

    @Test
    public void aWrongPasswordFails() {
        // The password belongs to another user, so direct auth fails with ERROR_DIRECT_AUTH and no
        // token is stored.
        mApp.setVKSync(true);
        mApp.setVKUsername("anna@mail.example");
        mApp.setVKPassword("boris-pass");
        startMain();
        assertEquals(Arrays.asList(VKApiConstEx.ERROR_DIRECT_AUTH + " Username or password is incorrect"), mAuth);
        assertNull(VKAccessToken.tokenFromSharedPreferences(mApp, "VK_ACCESS_TOKEN"));
    }

    @Test
    public void anUntrustedAppSignsInOnVKsPage() {
        // Without trust the app does not sign in with the password; it starts VKOpenAuthActivity
        // with an authorize URL instead.
        mApp.setIsTrustApp(false);
        mApp.setVKSync(true);
        startMain();
        Intent intent = started();
        assertTrue(intent.getStringExtra("url").startsWith("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID"));
        Activity page = Robolectric.buildActivity(VKOpenAuthActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The page reads the redirect's fragment for access_token, expires_in and user_id;
        // afterwards it must finish, report success and store that token.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://oauth.vk.com/blank.html#access_token=web-token&expires_in=0&user_id=102", null);
        assertTrue(page.isFinishing());
        assertEquals(Arrays.asList("success"), mAuth);
        assertEquals("web-token", VKAccessToken.tokenFromSharedPreferences(mApp, "VK_ACCESS_TOKEN").accessToken);
    }

    @Test
    public void anExpiredTokenFailsWhenTrustedAndOpensVKsPageOtherwise() {
        mApp.setVKSync(true);
        storeExpiredToken();
        startMain();
        // A trusted app reports the expired token as ERROR_DIRECT_TOKEN_EXPIRED with a null
        // message.
        assertEquals(VKApiConstEx.ERROR_DIRECT_TOKEN_EXPIRED + " null", mAuth.get(0));

        // Without trust, the same expired token sends the user to VK's page instead of failing.
        mApp.setIsTrustApp(false);
        storeExpiredToken();
        startMain();
        assertEquals(VKOpenAuthActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void captchasComeOneAtATimeAWrongAnswerAsksAgainAndQueuedRequestsAreSentOnce() {
        signIn("clara");
        VKFriendMusic music = boris();
        // Baseline of the user's audio total, so the assertions count only this test's adds.
        int mine = count("audio.get");
        for (int i = 0; i < 3; i++) {
            // The first add passes; the next two come too soon after it and need a captcha.
            tap(list(music), i);
            // Tapping row i makes it the selected track, which the favorite action then adds.
            menu(music).performIdentifierAction(R.id.action_favorite, 0);
            Screens.settle(500);
        }
        // Only the add that went through says so.
        VKApiAudio first = (VKApiAudio) list(music).getAdapter().getItem(0);
        assertEquals(first.artist + " - " + first.title + " was added to your list", ShadowToast.getTextOfLatestToast());
        // A wrong answer must bring the same captcha back. The two answers that follow use the
        // sid, so they are right: one clears the second add and the other clears the third, giving
        // three adds in all.
        answerCaptcha("wrong");
        answerCaptcha(null);
        answerCaptcha(null);
        until(() -> count("audio.get") == mine + 3);
        // Settling longer would expose a request sent twice; the total must stay at three more and
        // no dialog may be left showing.
        Screens.settle(3000);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(mine + 3, count("audio.get"));
    }

    @Test
    public void friendsOpenAFriendsMusicThatPlaysOnAndIsAddedToMine() {
        MainActivity main = signIn("anna");
        // Friends opens from the main menu, and open checks that the started intent targets it
        // before building it.
        menu(main).performIdentifierAction(R.id.action_friends, 0);
        Friends friends = open(Friends.class);
        listed(friends);
        // The menu title carries the friend count returned by the server.
        assertEquals("3", menu(friends).findItem(R.id.action_friends_count).getTitle());
        assertEquals("Boris Orlov", list(friends).getAdapter().getItem(0));
        // Clicking the first friend starts VKFriendMusic with that friend's full name as the
        // action bar subtitle.
        list(friends).performItemClick(null, 0, 0);
        VKFriendMusic music = open(VKFriendMusic.class);
        assertEquals("Boris Orlov", music.getSupportActionBar().getSubtitle());

        // Tapping the second track starts the player with the URL action and the track's address,
        // and puts the artist in the title.
        tap(listed(music), 1);
        Intent play = shadowOf(mApp).getNextStartedService();
        assertEquals("com.renrovan.media.player.action.URL", play.getAction());
        assertEquals("http://media.example/audio/vk-neon-steps.mp3", play.getDataString());
        assertEquals("Pixel Parade", music.getSupportActionBar().getTitle());
        // The YouTube action searches for the artist and title joined by a space.
        menu(music).performIdentifierAction(R.id.action_youtube, 0);
        assertEquals("Pixel Parade Neon Steps", shadowOf(music).getNextStartedActivity().getStringExtra("query"));
        BaseListFragment playlist = (BaseListFragment) music.getSupportFragmentManager().findFragmentById(R.id.container);
        // This fragment is the list the player is playing from, so a completed state reported to
        // it starts the next track.
        assertTrue(mApp.compareFragmentToPlay(playlist.getFragmentName()));
        playlist.onPlayerState(MusicService.STATUS_COMPLETED);
        assertEquals("http://media.example/audio/vk-midnight-tide.mp3", shadowOf(mApp).getNextStartedService().getDataString());

        int mine = count("audio.get");
        // The favorite action adds the track now playing, the one completion moved to, as the
        // toast names it.
        menu(music).performIdentifierAction(R.id.action_favorite, 0);
        until(() -> "Velvet Harbor - Midnight Tide was added to your list".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mine + 1, count("audio.get"));
    }

    @Test
    public void inVideoModeAFriendsVideoIsSelectedAndAddedToMine() {
        signIn("anna");
        // The Friends screen opened from YoutubeSearch leads to a friend's videos rather than
        // music.
        Menu videoSearch = menu(start(YoutubeSearch.class, new Intent(mApp, YoutubeSearch.class)));
        assertTrue(videoSearch.findItem(R.id.action_friends).isVisible());
        videoSearch.performIdentifierAction(R.id.action_friends, 0);
        Friends friends = open(Friends.class);
        listed(friends).performItemClick(null, 0, 0);
        VKFriendVideo videos = open(VKFriendVideo.class);
        // Favorite stays hidden until a video is picked; picking one opens its embed link and
        // reveals the action.
        assertFalse(menu(videos).findItem(R.id.action_favorite).isVisible());
        listed(videos).performItemClick(null, 0, 0);
        assertEquals("https://vk.com/video_ext.php?oid=102&id=1", started().getDataString());
        assertTrue(menu(videos).findItem(R.id.action_favorite).isVisible());
        int mine = count("video.get");
        menu(videos).performIdentifierAction(R.id.action_favorite, 0);
        until(() -> "Rust and Bone - Hammer Down was added to your list".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mine + 1, count("video.get"));
    }

    @Test
    public void aFriendsWallPlaysItsAudioAndThePhotosTurnOver() {
        signIn("anna");
        VKFriendMusic music = boris();
        menu(music).performIdentifierAction(R.id.action_wall, 0);
        VKWall wall = open(VKWall.class);
        // The wall has two posts, and tapping the second starts its audio.
        assertEquals(2, listed(wall).getAdapter().getCount());
        tap(list(wall), 1);
        assertEquals("http://media.example/audio/vk-morning-cabin.mp3", shadowOf(mApp).getNextStartedService().getDataString());

        menu(music).performIdentifierAction(R.id.action_photo_slide_show, 0);
        VKPhotoSlideshow photos = open(VKPhotoSlideshow.class);
        TextView text = (TextView) photos.findViewById(R.id.text);
        // The counter reads position / total once photos load; it turns by itself after five
        // seconds, and a click on the image turns it at once.
        until(() -> text.length() > 0);
        assertEquals("1 / 3", text.getText().toString());
        Screens.settle(5000);
        assertEquals("2 / 3", text.getText().toString());
        photos.findViewById(R.id.image).performClick();
        assertEquals("3 / 3", text.getText().toString());
    }

    @Test
    public void searchFindsTheSelectedTrackPlaysItAndAddsIt() {
        signIn("anna");
        VKFriendMusic music = boris();
        tap(list(music), 1);
        // With bitrate display on, a row's bitrate view is filled in by a background lookup.
        SettingsManager.setValue(mApp, SettingsManager.TAG_SHOW_BITRATE_IN_VK, true);
        View row = list(music).getAdapter().getView(0, null, list(music));
        TextView found = (TextView) row.findViewById(R.id.bitrate);
        until(() -> found.length() > 0);
        // The row recycled for another track looks its bitrate up again.
        list(music).getAdapter().getView(2, row, list(music));
        // Reusing row 0's filled view for row 2 must blank it at once rather than show row 0's
        // bitrate.
        assertEquals("", found.getText().toString());
        // Search uses the selected track's artist and title, shown as the subtitle.
        menu(music).performIdentifierAction(R.id.action_search, 0);
        VKSearch search = open(VKSearch.class);
        assertEquals("Pixel Parade Neon Steps", search.getSupportActionBar().getSubtitle());
        // Copies that users added come up too.
        for (int i = 0; i < listed(search).getAdapter().getCount(); i++) {
            assertEquals("Neon Steps", ((VKApiAudio) list(search).getAdapter().getItem(i)).title);
        }
        // The stand-in's audio: 8064 bytes for the 2 seconds the track lasts.
        TextView bitrate = (TextView) list(search).getAdapter().getView(0, null, list(search)).findViewById(R.id.bitrate);
        until(() -> bitrate.length() > 0);
        // 8064 bytes over 2 seconds is 32256 bits a second, displayed as 32Kb.
        assertEquals("32Kb", bitrate.getText().toString());
        // Cleared so the next started service is the playback from the search result, not the
        // earlier tap.
        shadowOf(mApp).clearStartedServices();
        tap(list(search), 0);
        assertEquals("http://media.example/audio/vk-neon-steps.mp3", shadowOf(mApp).getNextStartedService().getDataString());
        int mine = count("audio.get");
        menu(search).performIdentifierAction(R.id.action_favorite, 0);
        // The search screen sets RESULT_OK once its add succeeds.
        until(() -> shadowOf(search).getResultCode() == Activity.RESULT_OK);
        assertEquals(mine + 1, count("audio.get"));

        // An add right after needs a captcha; once answered, the screen hears of its outcome.
        String added = ShadowToast.getTextOfLatestToast();
        // Reset so the wait below only matches a toast raised after the captcha is answered, and
        // that toast must repeat the first add's text.
        ShadowToast.reset();
        menu(search).performIdentifierAction(R.id.action_favorite, 0);
        answerCaptcha(null);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(added, ShadowToast.getTextOfLatestToast());
        assertEquals(mine + 2, count("audio.get"));
        // A captcha whose request then fails another way (a revoked token) holds back no later dialog.
        VKAccessToken token = VKSdk.getAccessToken();
        menu(search).performIdentifierAction(R.id.action_favorite, 0);
        // Swapping in a revoked token while the captcha is open makes the retried request fail
        // with error 5.
        VKSdk.initialize(VKSdk.getListener(), "YOUR_VK_APP_ID", new VKAccessToken("revoked", "101", 0));
        answerCaptcha(null);
        until(() -> "Error 5: User authorization failed: invalid access_token".equals(ShadowToast.getTextOfLatestToast()));
        // With the real token back, a further add must still get its own captcha and go through,
        // raising the total to three.
        VKSdk.initialize(VKSdk.getListener(), "YOUR_VK_APP_ID", token);
        menu(search).performIdentifierAction(R.id.action_favorite, 0);
        answerCaptcha(null);
        until(() -> count("audio.get") == mine + 3);
        assertEquals(mine + 3, count("audio.get"));
    }

    @Test
    public void withLastFMTooTheSpinnerSwitchesListsAfterRotationAndVKsStaysInVideoMode() {
        // With a Last.fm user as well, Friends gets a navigation spinner that switches between
        // lists.
        Screens.lastFMUser("carol", "singer");
        signIn("anna");
        ActivityController<Friends> screen = Robolectric.buildActivity(Friends.class,
                new Intent(mApp, Friends.class).putExtra("video_parent", true)).setup();
        mOpened.add(screen);
        Screens.settle(1000);
        screen.get().getSupportActionBar().setSelectedNavigationItem(1);
        Screens.settle(1000);
        // After recreation the chosen index must survive, and switching back to index 0 must still
        // open VKFriendVideo, since the video_parent extra came with the intent.
        screen.recreate();
        Friends friends = screen.get();
        assertEquals(1, friends.getSupportActionBar().getSelectedNavigationIndex());
        Screens.settle(1000);
        friends.getSupportActionBar().setSelectedNavigationItem(0);
        Screens.settle(1000);
        listed(friends).performItemClick(null, 0, 0);
        assertEquals(VKFriendVideo.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void popularShowsVKsPopularAudioWithCoversAndThePlayingTrackGoesToVK() throws Exception {
        // Popular then includes VK audio with covers, and the playing track is sent to VK as the
        // user's status.
        SettingsManager.setValue(mApp, SettingsManager.VK_IN_POPULAR_ACTIVE, true);
        SettingsManager.setValue(mApp, SettingsManager.DOWNLOAD_IMAGES_FOR_VK_ITEMS, true);
        mApp.setSendBroadcastToVK(true);
        MainActivity main = signIn("denis");
        // Opened again now that the sign-in is done.
        Screens.drawer(main).navigate(MainActivity.NAV_POPULAR);
        Screens.settle(500);
        VKApiAudio first = (VKApiAudio) listed(main).getAdapter().getItem(0);
        assertEquals("Midnight Tide", first.title);
        // The cover address is kept as the item's tag.
        assertEquals("https://pp.userapi.com/photo/cover_midnight-tide.png?size=300", first.getTag());
        tap(list(main), 0);
        Host.settle(500);
        // status.get on the server has an audio entry only after the app has sent the playing
        // track.
        until(() -> api("status.get").has("audio"));
        assertEquals("Midnight Tide", api("status.get").getJSONObject("audio").getString("title"));
    }

    @Test
    public void withVKSyncTheChartsTracksPlayFromVK() {
        // Top overall fills the main list with charts; with VK sync on, a chart track plays from a
        // VK audio address.
        mApp.setIsTopOverall(true);
        MainActivity main = signIn("anna");
        shadowOf(mApp).clearStartedServices();
        tap(listed(main), 0);
        // The VK lookup runs in the background, so the test waits for the service start rather
        // than asserting at once.
        until(() -> shadowOf(mApp).peekNextStartedService() != null);
        assertEquals("http://media.example/audio/vk-neon-steps.mp3", shadowOf(mApp).getNextStartedService().getDataString());
    }

    @Test
    public void addingWithARevokedTokenShowsTheErrorAndOpensVKsPage() {
        signIn("anna");
        VKFriendMusic music = boris();
        tap(list(music), 0);
        // The add goes out with a revoked token: the error toast appears, VK's page opens with
        // revoke=1 in its URL, and the screen's result is RESULT_CANCELED.
        VKSdk.initialize(VKSdk.getListener(), "YOUR_VK_APP_ID", new VKAccessToken("revoked", "101", 0));
        menu(music).performIdentifierAction(R.id.action_favorite, 0);
        until(() -> "Error 5: User authorization failed: invalid access_token".equals(ShadowToast.getTextOfLatestToast()));
        // The extra second shows that no later toast replaces the error.
        Screens.settle(1000);
        assertEquals("Error 5: User authorization failed: invalid access_token", ShadowToast.getTextOfLatestToast());
        assertTrue(started().getStringExtra("url").contains("revoke=1"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(music).getResultCode());
    }

    /** Turns VK on with a user's login and password and starts the app. */
    private MainActivity signIn(String name) {
        // Login and password are both built from the name, so each name gives a matching pair.
        mApp.setVKSync(true);
        mApp.setVKUsername(name + "@mail.example");
        mApp.setVKPassword(name + "-pass");
        MainActivity main = startMain();
        // Waits up to ten seconds; a failed sign-in is not asserted here and shows up in the
        // caller's assertions.
        until(() -> mAuth.contains("success"));
        return main;
    }

    private MainActivity startMain() {
        ActivityController<MainActivity> main = Screens.buildMain();
        // Registered before settling so close still takes the screen down if the test fails later.
        mOpened.add(main);
        // Four seconds of settling lets the sign-in and the main screen's first loading run.
        Screens.settle(4000);
        return main.get();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(screen);
        return screen.get();
    }

    private void storeExpiredToken() {
        // Written as the JSON the SDK reads tokens from; the tests that use it assert that the SDK
        // treats it as expired.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("VK_ACCESS_TOKEN",
                "{\"access_token\":\"old\",\"user_id\":\"101\",\"expires_in\":60,\"created\":1000}").commit();
    }

    /** Boris's music, as a row of the friends list opens it. */
    private VKFriendMusic boris() {
        // Built with the extras a Friends row passes (id, first and last name), then held until
        // its list has tracks.
        Intent intent = new Intent(mApp, VKFriendMusic.class)
                .putExtra("id", "102").putExtra("first_name", "Boris").putExtra("last_name", "Orlov");
        VKFriendMusic music = start(VKFriendMusic.class, intent);
        listed(music);
        return music;
    }

    /** The next activity the app started, past the permission requests of the main screen. */
    private Intent started() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        // Intents with neither component nor data, such as permission requests, are skipped by
        // recursing; when none remain, the null intent ends in a NullPointerException.
        return intent.getComponent() == null && intent.getData() == null ? started() : intent;
    }

    /** Starts the activity the app asked for and lets it load. */
    private <T extends Activity> T open(Class<T> type) {
        Intent intent = started();
        // Asserts that the app asked for this activity, then builds it from the same intent so its
        // extras carry over.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = start(type, intent);
        Screens.settle(1000);
        return activity;
    }

    private static Menu menu(Activity activity) {
        // Each call builds a fresh menu, so item visibility reflects the activity's state at the
        // moment of the call.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static ListView list(AppCompatActivity activity) {
        // Every VK screen used here hosts its list fragment in R.id.container.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
    }

    /** The list of the screen, once it has items. */
    private static ListView listed(AppCompatActivity activity) {
        until(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() > 0);
        return list(activity);
    }

    /** Lets the app work until the condition holds, for ten seconds at the most. */
    private static void until(BooleanSupplier condition) {
        // Returns quietly on timeout, leaving the caller's next assertion to report the failure.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Screens.settle(100);
        }
    }

    /** A track row's own click. */
    private static void tap(ListView list, int position) {
        // Clicks a freshly made row view rather than firing the list's item click, so the row's
        // own listener runs.
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** Answers the captcha shown with the answer given, or with the right one when null. */
    private static void answerCaptcha(String answer) {
        // The dialog's message is a URL whose sid parameter is taken as the correct answer.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String sid = Uri.parse(shadowOf(dialog).getMessage().toString()).getQueryParameter("sid");
        ((EditText) shadowOf(dialog).getView()).setText(answer == null ? sid : answer);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Half a second lets the retried request go out before the next captcha is awaited.
        Screens.settle(500);
    }

    /** The signed-in user's answer to a VK method, as the stand-in server has it. */
    private static JSONObject api(String method) {
        try {
            // Calls the method with the SDK's current token and unwraps the response object; any
            // failure becomes an IllegalStateException.
            return new JSONObject(VKUtil.httpGet("https://api.vk.com/method/" + method
                    + "?access_token=" + VKSdk.getAccessToken().accessToken)).getJSONObject("response");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** How many items of a kind the signed-in user has. */
    private static int count(String method) {
        // A reply without a count reads as 0.
        return api(method).optInt("count");
    }
}
