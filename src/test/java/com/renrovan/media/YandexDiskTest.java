/*
 * Drives the YandexDisk screen under Robolectric against a Yandex Disk REST server: sign-in and
 * token handling, browsing, playback, thumbnails, and file operations with their error toasts.
 * start stores a token, or null, which brings up the sign-in dialog, and then builds the activity.
 * The helpers read the list adapter, use Screens.settleUntil to wait for a path label with exact
 * names or for a toast, and work the latest dialog by filling its field or picking a list item.
 * The file-operation test works in a folder named with System.nanoTime, so repeated runs never
 * meet an earlier run's data.
 */
package com.renrovan.media;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.adapters.YandexDiskListAdapter;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.yandex.Credentials;
import com.renrovan.media.tools.yandex.RestClientUtil;
import com.renrovan.media.ui.MusicApp;
import com.renrovan.media.ui.YandexDisk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YandexDiskTest {

    private final MusicApp mApp = (MusicApp) RuntimeEnvironment.getApplication();
    /**
     * Set by start; pause relies on every test having called it.
     */
    private ActivityController<YandexDisk> mController;
    private YandexDisk mActivity;

    /** A screen left resumed would still take the player's state in the next test. */
    @After
    public void pause() {
        mController.pause();
    }

    private YandexDiskListAdapter adapter() {
        return (YandexDiskListAdapter) ((ListView) mActivity.findViewById(R.id.yd_list)).getAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            names.add(adapter().getItem(i).getName());
        }
        return names;
    }

    private void waitPath(String path, String... names) {
        // Both the path label and the whole ordered list of names must match, so passing no names
        // waits for an empty folder.
        assertTrue(Screens.settleUntil(20000, () -> path.equals(((TextView) mActivity.findViewById(R.id.yd_path)).getText().toString())
                && names().equals(java.util.Arrays.asList(names))));
    }

    private void waitToast(String text) {
        // The awaited text doubles as the failure message, so a timeout names the missing toast.
        assertTrue(text, Screens.settleUntil(20000, () -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private View row(String name) {
        // Builds a fresh view for the named row on each call, so clicks reach the row's own
        // listeners.
        return adapter().getView(names().indexOf(name), null, (ListView) mActivity.findViewById(R.id.yd_list));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        // Dialogs without a message view, such as list pickers, read as empty, which lets callers
        // keep polling until a message appears.
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Types into the EditText inside the dialog's custom view and confirms with the positive
     * button.
     */
    private static void answer(String text) {
        ((EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void choose(int which) {
        ListView list = dialog().getListView();
        // Passes a made item view with position and id both equal to which, as a real tap would.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    /** Long-clicks the row and picks an action: files offer download, rename or move, delete, share. */
    private void act(String name, int action) {
        // Each call builds a new row view, so the long click opens a fresh action dialog for
        // choose to read.
        row(name).performLongClick();
        choose(action);
    }

    /** Starts the screen with a token kept, or none (null), which asks to sign in. */
    private void start(String token) {
        SettingsManager.setValue(mApp, SettingsManager.YANDEX_DISK_TOKEN, token);
        // The token is stored before setup so the screen starts with it.
        mController = Robolectric.buildActivity(YandexDisk.class).setup();
        mActivity = mController.get();
    }

    private static void signIn(String password) {
        ((EditText) dialog().findViewById(R.id.yd_login)).setText("tester");
        ((EditText) dialog().findViewById(R.id.yd_password)).setText(password);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signInListOpenPlayAndShowThumbnails() throws Exception {
        Screens.settle(0);
        start(null);
        signIn("secret");
        waitPath("/", "Music", "Photos", "notes.txt");
        // A successful sign-in keeps the username in settings.
        assertEquals("tester", SettingsManager.getString(mApp, SettingsManager.YANDEX_DISK_USERNAME));

        row("Music").performClick();
        waitPath("/Music", "Artist One - First Song.mp3", "Artist Two - Second Song.mp3", "Live");
        // Called once to drain earlier starts, so the next call sees only the start made by the
        // play button.
        LocalFilesTest.lastStarted();
        row("Artist Two - Second Song.mp3").findViewById(R.id.play).performClick();
        Intent start = LocalFilesTest.lastStarted();
        assertEquals("com.renrovan.media.player.action.START", start.getAction());
        assertEquals("Second Song", start.getStringExtra("track_name"));
        assertEquals("Artist Two", start.getStringExtra("track_artist"));
        // The play URL must stream the whole file; bytes are counted one by one and compared with
        // the served file's length.
        try (InputStream in = new URL(start.getDataString()).openStream()) {
            long length = 0;
            while (in.read() != -1) {
                length++;
            }
            assertEquals(new File("stubs/server/data/audio/track.mp3").length(), length);
        }

        mActivity.onBackPressed();
        waitPath("/", "Music", "Photos", "notes.txt");
        row("Photos").performClick();
        waitPath("/Photos", "clip.mp4", "cover.png");
        // Thumbnails are cached under the thumb folder at the same path as on the disk.
        File thumb = new File(mApp.getYandexDiskThumbFolder() + "/Photos/cover.png");
        View recycled = row("cover.png");
        // Reusing the cover row's view for row 0 must leave it without an image, while a fresh
        // cover row shows the downloaded thumbnail.
        adapter().getView(0, recycled, (ListView) mActivity.findViewById(R.id.yd_list));
        assertTrue(Screens.settleUntil(20000, () -> thumb.length() == 74));
        ImageView cover = (ImageView) row("cover.png").findViewById(R.id.videoThumb);
        assertTrue(Screens.settleUntil(20000, () -> cover.getDrawable() != null));
        assertNull(((ImageView) recycled.findViewById(R.id.videoThumb)).getDrawable());
    }

    @Test
    public void aRefusedPasswordOrTokenAsksToSignInAgain() {
        Screens.settle(0);
        start("revoked");
        // A refused token is removed from settings and the sign-in dialog appears.
        waitToast("Yandex Disk: Unauthorized");
        assertEquals(null, SettingsManager.getString(mApp, SettingsManager.YANDEX_DISK_TOKEN));
        AlertDialog first = dialog();
        signIn("wrong");
        waitToast("Yandex Disk: login or password is not valid");
        // A wrong password brings up a new dialog instead of keeping the old one open.
        assertTrue(dialog() != first && dialog().isShowing());
    }

    @Test
    public void fileOperationsAndTheirErrors() throws Exception {
        Screens.settle(0);
        // Signing in directly gives a valid token and a client that can later change the disk
        // without going through the screen.
        Credentials credentials = Credentials.signIn("tester", "secret");
        start(credentials.getToken());
        waitPath("/", "Music", "Photos", "notes.txt");
        String folder = "ops" + System.nanoTime();
        shadowOf(mActivity).clickMenuItem(R.id.yd_create_folder);
        answer(folder);
        waitToast("Created /" + folder);
        // Creating the same folder a second time reports the server's already-exists error.
        shadowOf(mActivity).clickMenuItem(R.id.yd_create_folder);
        answer(folder);
        waitToast("Yandex Disk: Resource \"/" + folder + "\" already exists.");

        row(folder).performClick();
        waitPath("/" + folder);
        File local = new File(mApp.getDefaultMusicFolder());
        LocalFilesTest.file(local, "a.mp3", 2000);
        LocalFilesTest.file(local, "b.mp3", 1000);
        // The upload picker lists this local folder, so choose picks by the file's index in
        // local.list().
        mApp.setLastLocalPath(local.getPath());
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            shadowOf(mActivity).clickMenuItem(R.id.yd_upload);
            choose(java.util.Arrays.asList(local.list()).indexOf(name));
            waitToast("Uploaded " + name);
        }
        waitPath("/" + folder, "a.mp3", "b.mp3");

        act("a.mp3", 0);
        File saved = new File(mApp.getYandexDiskLocalFolder() + "/" + folder, "a.mp3");
        // Download writes under the local folder at the same path as on the disk.
        waitToast("Saved to " + saved.getPath());
        // The saved bytes must equal the text a.mp3, matching the file that was uploaded.
        assertEquals("a.mp3", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Renaming onto an existing name fails with the server's error; a free name moves the file
        // and the list refreshes.
        act("a.mp3", 1);
        answer("b.mp3");
        waitToast("Yandex Disk: Resource \"/" + folder + "/b.mp3\" already exists.");
        act("a.mp3", 1);
        answer("c.mp3");
        waitToast("Moved to /" + folder + "/c.mp3");
        waitPath("/" + folder, "b.mp3", "c.mp3");

        act("c.mp3", 3);
        // Share publishes the file and shows its public link, which is also put on the clipboard.
        assertTrue(Screens.settleUntil(20000, () -> message().startsWith("https://yadi.sk/d/")));
        assertEquals(message(),
                ((ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        act("c.mp3", 2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("Deleted c.mp3");
        waitPath("/" + folder, "b.mp3");

        // The file is deleted without the screen knowing, so its stale row must report not found
        // for download, delete and share.
        RestClientUtil.getInstance(credentials).delete("/" + folder + "/b.mp3", true);
        int shown = ShadowToast.shownToastCount();
        act("b.mp3", 0);
        waitToast("Yandex Disk: Resource not found.");
        Screens.settle(500);
        // The failed download must raise exactly one toast and leave no local file behind.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertFalse(new File(saved.getParent(), "b.mp3").exists());
        ShadowToast.reset();
        act("b.mp3", 2);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("Yandex Disk: Resource not found.");
        ShadowToast.reset();
        act("b.mp3", 3);
        waitToast("Yandex Disk: Resource not found.");
        // With the folder itself gone, an upload reports that its parent folder does not exist.
        RestClientUtil.getInstance(credentials).delete("/" + folder, true);
        shadowOf(mActivity).clickMenuItem(R.id.yd_upload);
        choose(0);
        waitToast("Yandex Disk: The folder of \"/" + folder + "/" + local.list()[0] + "\" does not exist.");
    }
}
