/*
 * Shows one VK user's audio list in a fragment and turns the selected track into action-bar and
 * menu state. The user's id and name come from the launching Intent; onCreate sets the friend
 * title and installs the playlist fragment only on a fresh start. When updateActionList receives a
 * track, the title switches to artist and title, the track and its URL are kept in mDownloadTrack
 * and mDownloadURI, and the menu is rebuilt so the download and add items can appear. A download
 * is handed to MusicService as an Intent, and adding to the user's own list runs VKAddAudioTask.
 * Child screens started with request code 1000 that return RESULT_OK make this activity finish and
 * start again with its own Intent.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.fragments.VKFriendTrackPlaylistFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;
import com.vk.ex.VKApi;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import java.io.File;

public class VKFriendMusic extends BaseActivity {

    /**
     * Read once from the "first_name" and "last_name" extras; shown as the subtitle and passed on
     * to the friends, wall and slideshow screens.
     */
    private String mFirstName, mLastName;

    /**
     * Id from the "id" extra; it picks the audio list the fragment loads and is forwarded to every
     * child screen.
     */
    private String mId;

    /**
     * URL of the selected track; it stays null until a track is selected, and while it is null the
     * download and add items are hidden.
     */
    private String mDownloadURI;

    /**
     * Last selected track; supplies the file name, the search query and the item handed to
     * VKAddAudioTask. updateActionList(null) leaves it and mDownloadURI unchanged.
     */
    private VKApiAudio mDownloadTrack;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView; the deprecated progress
        // feature is why the warning is suppressed.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_friend_music);
        // A new instance starts with these fields null, so the extras are read on every creation;
        // a missing extra leaves the field null.
        if (mFirstName == null) {
            Intent i = getIntent();
            if (i != null) {
                mFirstName = i.getStringExtra("first_name");
            }
        }
        if (mLastName == null) {
            Intent i = getIntent();
            if (i != null) {
                mLastName = i.getStringExtra("last_name");
            }
        }
        if (mId == null) {
            Intent i = getIntent();
            if (i != null) {
                mId = i.getStringExtra("id");
                // restoreTitle reads both name fields, so it has to run after they are filled
                // above.
                restoreTitle();
            }
        }
        // After recreation the framework restores the fragment already attached, so replacing it
        // only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            replaceFragment(VKFriendTrackPlaylistFragment.newInstance(mId));
        }
    }

    private void showFriends() {
        Intent i = new Intent(this, VKFriends.class);
        // Started without a result, so returning from the friends screen never triggers the
        // restart in onActivityResult.
        i.putExtra("id", String.valueOf(mId));
        i.putExtra("first_name", mFirstName);
        i.putExtra("last_name", mLastName);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.vk_friend_music, menu);
        // Before any track is selected the track info items get null artist and title.
        addTrackInfoItems(menu, mDownloadTrack == null ? null : mDownloadTrack.artist,
                mDownloadTrack == null ? null : mDownloadTrack.title);
        final MenuItem fitem = menu.findItem(R.id.action_friends);
        if (fitem != null) {
            fitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showFriends();
                    return true;
                }
            });
        }
        final MenuItem witem = menu.findItem(R.id.action_wall);
        if (witem != null) {
            // The wall and slideshow items are shown only while mApp.isSyncVK() is true.
            witem.setVisible(mApp.isSyncVK());
            witem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showWall();
                    return true;
                }
            });
        }
        final MenuItem psitem = menu.findItem(R.id.action_photo_slide_show);
        if (psitem != null) {
            psitem.setVisible(mApp.isSyncVK());
            psitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showPhotoSlides();
                    return true;
                }
            });
        }
        final MenuItem ditem = menu.findItem(R.id.action_download);
        if (ditem != null) {
            // Download is offered only when a track URL is known and mApp.isCanDownload() allows
            // it.
            boolean can = false;

            if (mDownloadURI != null && mApp.isCanDownload()) {
                can = true;
            }

            if (can) {
                ditem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (mDownloadTrack != null) {
                            // For artist "A" and title "B" the target is the downloads path plus
                            // "/A - B.mp3"; if that file exists, confirmDownload asks first and
                            // onConfirmedDownload starts the download, otherwise it starts at
                            // once.
                            String name = mDownloadTrack.artist + " - " + mDownloadTrack.title;
                            String filename = File.separatorChar + name + ".mp3";
                            File dest = new File(mApp.getDownloadsPath().concat(filename));
                            if (dest.exists()) {
                                confirmDownload(name, dest);
                            } else {
                                startDownload();
                            }
                            // The item stays hidden after one click until the menu is rebuilt.
                            if (item != null) {
                                item.setVisible(false);
                            }
                        }
                        return true;
                    }
                });

                ditem.setVisible(true);
            } else {
                ditem.setVisible(false);
            }
        }
        final MenuItem aitem = menu.findItem(R.id.action_favorite);
        if (aitem != null) {
            // Add is shown only with VK sync and a selected track URL; after one click it hides
            // itself until the menu is rebuilt.
            if (mApp.isSyncVK()) {
                if (mDownloadURI == null) {
                    aitem.setVisible(false);
                } else {
                    aitem.setVisible(true);
                    aitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            VKAddAudioTask at = new VKAddAudioTask();
                            at.execute(mDownloadTrack);
                            aitem.setVisible(false);
                            return true;
                        }
                    });
                }
            } else {
                aitem.setVisible(false);
            }
        }
        final MenuItem sitem = menu.findItem(R.id.action_search);
        if (sitem != null) {
            sitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The query is "artist title" of the selected track, or null when nothing is
                    // selected.
                    showSearch(mDownloadTrack == null ? null : mDownloadTrack.artist + " " + mDownloadTrack.title);
                    return true;
                }
            });
        }
        return true;
    }

    private void showPhotoSlides() {
        Intent i = new Intent(this, VKPhotoSlideshow.class);
        i.putExtra("id", mId);
        i.putExtra("name", mFirstName + " " + mLastName);
        i.putExtra("type", "photo");
        // Request code 1000 is shared by the slideshow, search and wall screens; RESULT_OK from
        // any of them restarts this activity.
        startActivityForResult(i, 1000);
    }

    private void log(Exception e) {
        Logger.error(this, e);
    }

    private void show(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void showSearch(String q) {
        Intent searchIntent = new Intent(this, VKSearch.class);
        searchIntent.putExtra("query", q);
        startActivityForResult(searchIntent, 1000);
    }

    private void showWall() {
        Intent i = new Intent(this, VKWall.class);
        i.putExtra("id", mId);
        i.putExtra("name", mFirstName + " " + mLastName);
        i.putExtra("type", "music");
        startActivityForResult(i, 1000);
    }

    /**
     * Adds one track to the current user's list through VKApi.audios().add, passing the track's id
     * and owner_id, then toasts on success.
     */
    private class VKAddAudioTask extends AsyncTask<VKApiAudio, Void, Void> {

        private VKApiAudio mAudio;

        /**
         * Written by the listener callbacks and the catch block; onPostExecute shows the
         * confirmation only when it is true.
         */
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiAudio... params) {
            try {
                mAudio = params[0];
                // Only the first argument is used; a null track throws here, is logged below and
                // leaves mSuccess false.
                VKParameters p = VKUtil.paramsFrom("audio_id", mAudio.id); //$NON-NLS-1$
                p.put("owner_id", mAudio.owner_id); //$NON-NLS-1$
                VKRequest request = VKApi.audios().add(p);
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        mSuccess = true;
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        mSuccess = false;
                        // The nested apiError, when present, carries the server's own code and
                        // message, so it is reported in preference to the wrapper error.
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    private void parse(VKError err) {
                        // Code 5 with message m gives "Error 5: m"; for that code VKSdk.authorize
                        // is called with Const.VK_SCOPE and the task is cancelled. The message is
                        // toasted for every error.
                        String msg = String.format("Error %d: %s", err.errorCode, err.errorMessage); //$NON-NLS-1$
                        if (err.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKAddAudioTask.this.cancel(true);
                        }
                        show(msg);
                    }
                });
            } catch (Exception e) {
                mSuccess = false;
                log(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // RESULT_OK is set whenever the task finishes, whether or not the add succeeded.
            setResult(RESULT_OK, new Intent());
            if (mAudio != null && mSuccess) {
                show(getString(R.string.vk_single_track_was_added_to_list, mAudio.artist + " - " + mAudio.title));
            }
        }
    }

    @Override
    protected void onConfirmedDownload() {
        // Called by BaseActivity once the user confirms downloading over an existing file.
        startDownload();
        super.onConfirmedDownload();
    }

    @Override
    public void updateActionList(Object track) {
        // Any argument that is not a VKApiAudio throws ClassCastException; null passes and
        // restores the friend title.
        updateActionList((VKApiAudio) track);
    }

    public void updateActionList(VKApiAudio track) {
        // Null restores the friend title; a track sets the title and stores it and its URL. The
        // menu is rebuilt in both cases.
        if (track == null) {
            restoreTitle();
        } else {
            setActionBarTitle(track);
            mDownloadURI = track.url;
            mDownloadTrack = track;
        }
        supportInvalidateOptionsMenu();
    }

    private void startDownload() {
        // The download runs in MusicService, chosen by the action string, with the URL of the last
        // selected track in "track_uri".
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.renrovan.media.player.action.DOWNLOAD");
        intent.putExtra("track_uri", mDownloadURI);
        startService(intent);
    }

    private void setActionBarTitle(VKApiAudio track) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(track.artist);
        actionBar.setSubtitle(track.title);
        // Setting the title also records the track in the app history, so each selection is
        // recorded.
        mApp.putTrackToHistory(track);
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_activity_vk_friend_music));
        // The subtitle is cleared only when both names are missing; otherwise it is "First Last".
        if (mFirstName == null && mLastName == null) {
            actionBar.setSubtitle(null);
        } else {
            actionBar.setSubtitle(mFirstName + " " + mLastName);
        }
        // Rebuilds the menu so the items match the restored state.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // VKUIHelper is kept informed of resume, activity results and destroy for this activity.
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // A new instance runs onCreate with no saved state, so the playlist fragment is built
            // again for the same friend.
            if (requestCode == 1000 && resultCode == RESULT_OK) {
                finish();
                Intent intent = getIntent();
                startActivity(intent);
            } else {
                // Other results, such as a VK login, go to VKUIHelper only when they carry data;
                // any exception is logged, not rethrown.
                if (data != null) {
                    VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            Logger.error(this, e);
        }
    }

    @Override
    protected void onDestroy() {
        // The helper is released before the activity's own teardown.
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }
}
