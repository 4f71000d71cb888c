/*
 * Checks the storage permission request MainActivity makes when it starts. Without a grant,
 * building the screen requests write and read external storage under one request code. An empty
 * result shows a toast, and a full grant recreates the activity, seen as the controller holding a
 * new instance. When storage is already granted, no request is made.
 */
package com.renrovan.media;

import android.Manifest;
import android.content.pm.PackageManager;

import com.renrovan.media.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void storageIsAskedDenialToastsAndGrantRecreates() {
        ActivityController<MainActivity> controller = Screens.buildMain();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The same code is passed back to onRequestPermissionsResult below.
        assertEquals(69, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));

        // Empty grant results, as Android gives when a request is cancelled, count as a denial.
        activity.onRequestPermissionsResult(69, STORAGE, new int[0]);
        assertEquals("No permission to read external storage.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(69, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Screens.settle(100);
        // After the grant, the controller holds a different activity, so the screen was recreated.
        assertNotSame(activity, controller.get());
    }

    @Test
    public void grantedStorageIsNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = Screens.buildMain().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
