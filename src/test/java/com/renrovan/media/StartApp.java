package com.renrovan.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrovan.media.fragments.NavigationDrawerFragment;
import com.renrovan.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README), not a test: it starts the stand-in server, launches an activity
 * of the app in the Robolectric host, lets it load (started services run, started activities open,
 * media plays from the stand-in: see Host) and prints what the screen shows. Properties:
 * start.activity (class under com.renrovan.media, default ui.MainActivity), start.extras
 * ("key=value,key=value", string extras), start.section (a drawer position of MainActivity),
 * start.wait (milliseconds to let loads finish, default 4000).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Class<?> type = Class.forName("com.renrovan.media." + System.getProperty("start.activity", "ui.MainActivity"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        settle();
        String section = System.getProperty("start.section");
        if (section != null) {
            // The host runs no drawer animation, so the drawer is closed at once first.
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
            NavigationDrawerFragment drawer = (NavigationDrawerFragment) ((AppCompatActivity) activity)
                    .getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            drawer.navigate(Integer.parseInt(section));
            settle();
        }
        Activity shown = Host.sOpened != null && !Host.sOpened.isFinishing() ? Host.sOpened : activity;
        android.support.v7.app.ActionBar bar = shown instanceof AppCompatActivity ? ((AppCompatActivity) shown).getSupportActionBar() : null;
        System.out.println("== " + shown.getClass().getSimpleName() + ": "
                + (bar == null ? shown.getTitle() : bar.getTitle() + (bar.getSubtitle() == null ? "" : " / " + bar.getSubtitle())));
        View root = shown.getWindow().getDecorView();
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        writePng(root);
    }

    /** Lets loads finish while the host hands started services and activities over (Host). */
    private static void settle() {
        Host.settle(Long.getLong("start.wait", 4000));
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + " ");
            }
        }
    }

    private static void writePng(View root) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: " + file.getAbsolutePath());
        } catch (Throwable ex) {
            System.out.println("== no picture: " + ex);
        }
    }
}
