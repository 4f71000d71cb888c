/*
 * Checks the app's update flow under Robolectric. Starting the main screen and letting it settle
 * runs an update check that turns on downloads, adds one drawer entry and shows a dialog whose OK
 * button opens the APK link in a viewer. The second test drives UpdateJsonParser directly: empty
 * input throws UpdateException, truncated or keyless JSON returns null, and canDownload is read
 * from the updateInfo object.
 */
package com.renrovan.media;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.renrovan.media.tools.updater.UpdateException;
import com.renrovan.media.tools.updater.UpdateJsonParser;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void updateCheckAllowsDownloadsRebuildsTheDrawerAndOffersTheApk() {
        MainActivity activity = Screens.buildMain().get();
        MusicApp app = (MusicApp) activity.getApplication();
        ListView drawer = (ListView) Screens.drawer(activity).getView();
        // The count is taken before settling, while the check has not answered, so the later 13
        // proves exactly one entry was added.
        assertEquals(12, drawer.getAdapter().getCount());

        Screens.settle(4000);
        // Four seconds of settling lets the check finish and MusicApp record that downloads are
        // allowed.
        assertTrue(app.isCanDownload());
        assertEquals(13, drawer.getAdapter().getCount());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg);
        assertEquals("Version 1.1 is available. Download it?", message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://media.example/android/update/abcmusic/app.apk", view.getDataString());
    }

    @Test
    public void parserRejectsEmptyAndMalformedAndReadsCanDownload() throws Exception {
        UpdateJsonParser parser = new UpdateJsonParser();
        try {
            parser.parse("");
            fail();
        } catch (UpdateException expected) {
            // empty input is an error of its own
        }
        // Unlike the empty string, a truncated object or one without updateInfo gives null rather
        // than an exception.
        assertNull(parser.parse("{\"updateInfo\": "));
        assertNull(parser.parse("{\"other\": {}}"));
        assertFalse(parser.parse("{\"updateInfo\": {\"versionCode\": \"3\", \"canDownload\": false}}").isCanDownload());
        assertTrue(parser.parse("{\"updateInfo\": {\"versionCode\": \"3\", \"canDownload\": true}}").isCanDownload());
    }
}
