/*
 * Shows one VK user's video list in a fragment and lets the user add the selected video to their
 * own list. The user's id and name come from the launching Intent; onCreate sets the friend title
 * and installs the playlist fragment only on a fresh start. updateActionList stores the selected
 * video and its player URL and rebuilds the menu, where the add item appears only with VK sync and
 * a selected video; that item runs VKAddVideoTask. Child screens started with request code 1000
 * that return RESULT_OK make this activity finish and start again with its own Intent.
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
import com.renrovan.media.fragments.VKFriendVideoPlaylistFragment;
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
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.util.VKUtil;

public class VKFriendVideo extends BaseActivity {

    private String mFirstName, mLastName;

    private String mId;

    /**
     * Player URL of the selected video; here it only decides whether the add item is shown.
     */
    private String mPlayerURI;

    /**
     * Selected video, or null; used for the add task and the search query.
     */
    private VKApiVideo mSelectedVideo;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_friend_video);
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
        // restoreTitle reads both name fields, so it runs after they are filled.
        if (mId == null) {
            Intent i = getIntent();
            if (i != null) {
                mId = i.getStringExtra("id");
                restoreTitle();
            }
        }
        // A recreated activity keeps its restored fragment, so one is added only on a fresh start.
        if (savedInstanceState == null) {
            replaceFragment(VKFriendVideoPlaylistFragment.newInstance(mId));
        }
    }

    private void showFriends() {
        Intent i = new Intent(this, VKFriends.class);
        i.putExtra("id", String.valueOf(mId));
        i.putExtra("first_name", mFirstName);
        i.putExtra("last_name", mLastName);
        // video_parent true makes VKFriends pass true on to VKFriendsFragment.
        i.putExtra("video_parent", true);
        startActivity(i);
    }

    private void showWall() {
        Intent i = new Intent(this, VKWall.class);
        i.putExtra("id", mId);
        i.putExtra("name", mFirstName + " " + mLastName);
        // Request code 1000: RESULT_OK from the wall restarts this activity.
        i.putExtra("type", "music");
        startActivityForResult(i, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.vk_friend_video, menu);
        final MenuItem witem = menu.findItem(R.id.action_wall);
        if (witem != null) {
            // The wall item is shown only while mApp.isSyncVK() is true.
            witem.setVisible(mApp.isSyncVK());
            witem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showWall();
                    return true;
                }
            });
        }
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
        final MenuItem aitem = menu.findItem(R.id.action_favorite);
        if (aitem != null) {
            // Add needs VK sync and a selected video with a player URL; after one click it hides
            // itself until the menu is rebuilt.
            if (mApp.isSyncVK()) {
                if (mPlayerURI == null) {
                    aitem.setVisible(false);
                } else {
                    aitem.setVisible(true);
                    aitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            VKAddVideoTask at = new VKAddVideoTask();
                            at.execute(mSelectedVideo);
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
                    // The query is the selected video's title, or null when nothing is selected.
                    showSearch(mSelectedVideo == null ? null : mSelectedVideo.title);
                    return true;
                }
            });
        }
        return true;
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
        // Shares request code 1000 with the wall, so RESULT_OK from search also restarts this
        // activity.
        startActivityForResult(searchIntent, 1000);
    }

    /**
     * Adds one video to the current user's list through VKApi.videos().add, passing its id and
     * owner_id, then toasts on success.
     */
    private class VKAddVideoTask extends AsyncTask<VKApiVideo, Void, Void> {

        private VKApiVideo mVideo;

        /**
         * Written by the listener callbacks and the catch block; onPostExecute toasts only when it
         * is true.
         */
        public boolean mSuccess;

        @Override
        protected Void doInBackground(VKApiVideo... params) {
            try {
                // Only the first argument is used; a null video throws, is logged below and leaves
                // mSuccess false.
                mVideo = params[0];
                VKParameters p = VKUtil.paramsFrom("video_id", mVideo.id); //$NON-NLS-1$
                p.put("owner_id", mVideo.owner_id); //$NON-NLS-1$
                VKRequest request = VKApi.videos().add(p);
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
                        // The nested apiError, when present, holds the server's code and message,
                        // so it is preferred.
                        if (error.apiError == null) {
                            parse(error);
                        } else {
                            parse(error.apiError);
                        }
                    }

                    private void parse(VKError err) {
                        String msg = String.format("Error %d: %s", err.errorCode, err.errorMessage); //$NON-NLS-1$
                        // Code 5 calls VKSdk.authorize with Const.VK_SCOPE and cancels the task;
                        // "Error code: message" is toasted for every error.
                        if (err.errorCode == 5) {
                            VKSdk.authorize(Const.VK_SCOPE, true, false);
                            VKAddVideoTask.this.cancel(true);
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
            // RESULT_OK is set whenever the task finishes, whatever the outcome.
            setResult(RESULT_OK, new Intent());
            if (mVideo != null && mSuccess) {
                // Reuses the track string resource, filled with the video title.
                show(getString(R.string.vk_single_track_was_added_to_list, mVideo.title));
            }
        }
    }

    /** The video selected in the list, for the add item. */
    @Override
    public void updateActionList(Object video) {
        // Any argument that is not a VKApiVideo throws ClassCastException; null clears both
        // fields, so the rebuilt menu hides the add item. The title is not changed here.
        mSelectedVideo = (VKApiVideo) video;
        mPlayerURI = mSelectedVideo == null ? null : mSelectedVideo.player;
        supportInvalidateOptionsMenu();
    }

    private void restoreTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_activity_vk_friend_video));
        // The subtitle is cleared only when both names are missing; otherwise it is "First Last".
        if (mFirstName == null && mLastName == null) {
            actionBar.setSubtitle(null);
        } else {
            actionBar.setSubtitle(mFirstName + " " + mLastName);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // VKUIHelper is kept informed of resume, activity results and destroy.
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // A new instance runs onCreate with no saved state, so the fragment is built again for
            // the same friend.
            if (requestCode == 1000 && resultCode == RESULT_OK) {
                finish();
                Intent intent = getIntent();
                startActivity(intent);
            } else {
                // Other results go to VKUIHelper only when they carry data; exceptions are logged,
                // not rethrown.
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
