/*
 * Searches VK audio by putting the shared track-list fragment on screen with the audio.search
 * method and the current query. The list reports its selection through updateActionList. That
 * method stores the track and rebuilds the menu, so the add item can appear. Tapping the item
 * sends an audio add request for that track; success sets the result and shows a toast, and
 * failure shows the error code and message. The VK SDK's UI helper is told about resume and
 * destroy.
 */
package com.renrovan.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.fragments.VKFriendTrackPlaylistFragment;
import com.vk.ex.VKApi;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

/**
 * VK audio search for the "query" extra, or for a query typed in the action bar. A row plays;
 * "add to my audio" adds the selected track, and then the result is RESULT_OK so that the screen
 * that opened the search reloads.
 */
public class VKSearch extends BaseSearchActivity {

    /**
     * Last track the list reported; null until the first selection and never reset to null here.
     */
    private VKApiAudio mTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vk_search);
        getSupportActionBar().setTitle(R.string.title_activity_vk_search);
        // Shows the query known when the screen opens; onSearch updates it for later searches.
        getSupportActionBar().setSubtitle(mQuery);
    }

    @Override
    protected void onSearch() {
        // Null, empty or whitespace-only queries are ignored, so the current results and subtitle
        // stay.
        if (mQuery != null && mQuery.trim().length() > 0) {
            // Each search replaces the fragment, so results of an earlier query never remain below
            // the new ones.
            replaceFragment(VKFriendTrackPlaylistFragment.newInstance("audio.search", "q", mQuery));
            getSupportActionBar().setSubtitle(mQuery);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vk_search, menu);
        restoreActionBarSearch(menu);
        MenuItem add = menu.findItem(R.id.action_favorite);
        // Visible only with a selected track and VK sync on; updateActionList calls
        // supportInvalidateOptionsMenu, which runs this method again.
        add.setVisible(mTrack != null && mApp.isSyncVK());
        add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // mTrack is read at click time, so the track added is whichever is selected then.
                addTrack(mTrack);
                return true;
            }
        });
        return true;
    }

    /** The adapter's selected track; the null it sends later keeps it. */
    @Override
    public void updateActionList(Object track) {
        if (track != null) {
            // The cast expects the list to report only VKApiAudio objects.
            mTrack = (VKApiAudio) track;
            supportInvalidateOptionsMenu();
        }
    }

    private void addTrack(final VKApiAudio track) {
        // The track is identified by both its id and its owner's id.
        VKApi.audios().add(VKUtil.paramsFrom("audio_id", track.id, "owner_id", track.owner_id))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        // Set on each successful add; an empty Intent with RESULT_OK, so repeated
                        // adds leave the same result.
                        setResult(RESULT_OK, new Intent());
                        show(getString(R.string.vk_single_track_was_added_to_list, track.artist + " - " + track.title));
                    }

                    @Override
                    public void onError(VKError error) {
                        show(String.format("Error %d: %s", error.errorCode, error.errorMessage));
                    }
                });
    }

    private void show(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with VKUIHelper.onDestroy below, as the VK SDK's UI helper expects for each
        // activity using it.
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }
}
