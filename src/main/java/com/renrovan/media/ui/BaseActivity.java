package com.renrovan.media.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.fragments.BaseFragment;
import com.renrovan.media.fragments.BaseListFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.Track;
import com.renrovan.media.tools.updater.UpdateInfo;
import com.renrovan.media.tools.updater.UpdateJsonParser;

import java.io.File;

/**
 * Base of every screen: the application object, the fragment container, the update check and the
 * confirmations that screens share.
 */
public class BaseActivity extends AppCompatActivity {

    protected MusicApp mApp;

    /**
     * When true, the action bar's home button closes the screen and returns to the one below it.
     */
    protected boolean mIsOnBackGoHome = true;

    private final BroadcastReceiver mPlayerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlayerState(intent.getIntExtra(MusicService.EXTRA_STATUS, -1));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mApp = (MusicApp) getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (mIsOnBackGoHome && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerStateReceiver,
                new IntentFilter(MusicService.ACTION_STATE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerStateReceiver);
        super.onPause();
    }

    /**
     * The player's state (MusicService.STATUS_*) reaches the shown fragment when it started the
     * playing track (MusicApp.setCurrentPlayFragment). Screens that hold a track list themselves
     * override this.
     */
    protected void onPlayerState(int status) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseListFragment
                && mApp.compareFragmentToPlay(((BaseListFragment) fragment).getFragmentName())) {
            ((BaseListFragment) fragment).onPlayerState(status);
        } else if (fragment instanceof BaseFragment
                && mApp.compareFragmentToPlay(((BaseFragment) fragment).getFragmentName())) {
            ((BaseFragment) fragment).onPlayerState(status);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mIsOnBackGoHome && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the fragment in the layout's R.id.container.
     */
    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void hideKeyboardLayout(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Signs in, before the Last.fm screens open, to the services that find streams for their
     * tracks and keep the Last.fm library.
     */
    public void initAppValue() {
        if (!mApp.isSyncOn()) {
            mApp.runZaycevAuth();
        }
        if (mApp.getLastFMSession() == null) {
            mApp.runLastFMAuth();
        }
    }

    /**
     * Reads the update description from Const.UPDATE_URL. Its canDownload switch is stored at
     * once; a newer version is offered when isOfferUpdate is set and automatic updates are on.
     * isShowNoUpdate tells the user when there is nothing newer.
     */
    public void checkUpdate(final boolean isShowNoUpdate, final boolean isOfferUpdate) {
        new AsyncTask<Void, Void, UpdateInfo>() {
            @Override
            protected UpdateInfo doInBackground(Void... params) {
                try {
                    return new UpdateJsonParser().parse(HttpTools.getContent(Const.UPDATE_URL));
                } catch (Exception ex) {
                    Logger.debug(BaseActivity.this, ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UpdateInfo info) {
                if (info != null && !isFinishing()) {
                    mApp.setCanDownload(info.isCanDownload());
                    if (isNewerVersion(info)) {
                        if (isOfferUpdate && mApp.getIsAutoUpdate()) {
                            offerUpdate(info);
                        }
                    } else if (isShowNoUpdate) {
                        Toast.makeText(BaseActivity.this, R.string.update_latest, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute();
    }

    private boolean isNewerVersion(UpdateInfo info) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Integer.parseInt(info.getVersionCode().trim()) > packageInfo.versionCode;
        } catch (Exception ex) {
            Logger.debug(this, ex);
            return false;
        }
    }

    private void offerUpdate(final UpdateInfo info) {
        showConfirm(getString(R.string.update_available, info.getVersionName()), new Runnable() {
            public void run() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getApkUrl())));
            }
        });
    }

    /**
     * Downloads into an existing file only when the user agrees to overwrite it.
     */
    public void confirmDownload(String title, File dest) {
        if (dest != null && dest.exists()) {
            showConfirm(getString(R.string.confirm_overwrite, title), new Runnable() {
                public void run() {
                    onConfirmedDownload();
                }
            });
        } else {
            onConfirmedDownload();
        }
    }

    /**
     * Called once the user has agreed to a download; screens that download start it here.
     */
    protected void onConfirmedDownload() {
    }

    private void showConfirm(String message, final Runnable onYes) {
        final AppDialog dialog = new AppDialog(this);
        dialog.setContentView(R.layout.dialog_confirm);
        Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
        Button btnNo = (Button) dialog.findViewById(R.id.btnCancel);
        ((TextView) dialog.findViewById(R.id.tvMsg)).setText(message);
        btnYes.setText(R.string.yes);
        btnNo.setText(R.string.no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                onYes.run();
            }
        });
        dialog.show();
    }

    /**
     * The one form that list adapters call with the selected track (a tools.Track or a VK
     * audio) or with null when the selection is cleared. Screens with track actions override it.
     */
    public void updateActionList(Object track) {
    }

    /**
     * Adds the lyrics, comments and video items (R.menu.track_info) for the selected track, which
     * they open in Lyrics, Comments and YoutubeSearch ("artist name"); without a track only the
     * videos item shows, opening YoutubeSearch with no query (the most popular videos).
     */
    protected void addTrackInfoItems(Menu menu, Track track) {
        addTrackInfoItems(menu, track == null ? null : track.getArtist(), track == null ? null : track.getName());
    }

    protected void addTrackInfoItems(Menu menu, final String artist, final String name) {
        getMenuInflater().inflate(R.menu.track_info, menu);
        int[] ids = {R.id.action_lyrics, R.id.action_comments, R.id.action_youtube};
        final Class<?>[] screens = {Lyrics.class, Comments.class, YoutubeSearch.class};
        for (int i = 0; i < ids.length; i++) {
            final Class<?> screen = screens[i];
            MenuItem item = menu.findItem(ids[i]);
            item.setVisible(name != null || screen == YoutubeSearch.class);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    startActivity(new Intent(BaseActivity.this, screen).putExtra("track_name", name)
                            .putExtra("track_artist", artist).putExtra("query", name == null ? null : artist + " " + name));
                    return true;
                }
            });
        }
    }

    /**
     * Opens the equalizer presets. The choice is stored by position and by name; the player
     * applies it to the next track it plays while the equalizer is on.
     */
    public void openEqualizer() {
        final String[] presets = getResources().getStringArray(R.array.equalizer_presets);
        new AlertDialog.Builder(this)
                .setTitle(R.string.equalizer)
                .setSingleChoiceItems(presets, mApp.getEqualizerPreset(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mApp.setEqualizerPreset(which);
                        mApp.setEqualizerSettings(presets[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * No ad service is used: these stand in for the banner that full-screen video hides.
     */
    public void hideAd() {
    }

    public void showSmartAd() {
    }
}
