/*
 * Searches Spaces for tracks and videos with the trimmed query and fills two lists from the JSON
 * reply. Tracks go to the playlist adapter, which plays them and follows the player's state
 * through onPlayerState. Each video adds a title to mVideoAdapter and its quality links to
 * mVideoLinks at the same index. A click plays the video and a long press offers its download.
 * Each new search clears both lists before they are filled again.
 */
package com.renrovan.media.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.adapters.SpacesSearchTrackPlaylistAdapter;
import com.renrovan.media.fragments.BaseFragment;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.HttpTools;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.SpacesVideoTools;
import com.renrovan.media.tools.Track;
import com.renrovan.media.tools.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Spaces search for the query of the "query" extra or the search view: tracks play in the list
 * (SpacesSearchTrackPlaylistAdapter), a video opens its quality choice and a long press offers
 * its download. Adult results are left out while spaces_block_adult is on.
 */
public class SpacesSearch extends BaseSearchActivity {

    /**
     * Holds the track rows and the selected track, which onPlayerState reads.
     */
    private SpacesSearchTrackPlaylistAdapter mAdapter;
    private ArrayAdapter<String> mVideoAdapter;
    /**
     * Runs parallel to mVideoAdapter: the title at position i belongs to the quality list at index
     * i, so the click handlers can look links up by row position.
     */
    private final ArrayList<ArrayList<Video>> mVideoLinks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spaces_search);
        mAdapter = new SpacesSearchTrackPlaylistAdapter(this, R.layout.spaces_track_item);
        mAdapter.setOnItemClickListener(new SpacesSearchTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, Track item) {
                // The state of this track is for this screen, not for a section it was opened over.
                mApp.setCurrentPlayFragment((BaseFragment) null);
                mAdapter.play(item);
            }

            @Override
            public void onItemLongClick(int pos) {
            }
        });
        ((ListView) findViewById(R.id.spacesTracks)).setAdapter(mAdapter);

        mVideoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView videos = (ListView) findViewById(R.id.spacesVideos);
        videos.setAdapter(mVideoAdapter);
        // The tools reverse the list they are given, so each gets a copy.
        videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mVideoLinks directly, which holds only while
                // showResults adds to both lists together.
                SpacesVideoTools.play(new ArrayList<>(mVideoLinks.get(position)), SpacesSearch.this);
            }
        });
        videos.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The download offer depends on the canDownload switch that
                // BaseActivity.checkUpdate stores from the update description; otherwise a long
                // press is consumed and nothing happens.
                if (mApp.isCanDownload())
                    SpacesVideoTools.askDownload(new ArrayList<>(mVideoLinks.get(position)), SpacesSearch.this);
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.spaces_search, menu);
        restoreActionBarSearch(menu);
        return true;
    }

    @Override
    protected void onSearch() {
        // A null or blank query sends no request and leaves the earlier results on screen.
        if (mQuery == null || mQuery.trim().length() == 0)
            return;
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(mQuery);
        new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... query) {
                try {
                    // The trimmed query is UTF-8 encoded and put into SPACES_SEARCH_URL; a reply
                    // that is not valid JSON is logged and becomes null.
                    return new JSONObject(HttpTools.getContent(
                            String.format(Const.SPACES_SEARCH_URL, HttpTools.encodeForUTF8(query[0]))));
                } catch (JSONException ex) {
                    Logger.debug(SpacesSearch.this, ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // A null reply, or a screen that is already closing, leaves the lists as they
                // were.
                if (result != null && !isFinishing())
                    showResults(result);
            }
        }.execute(mQuery.trim());
    }

    private void showResults(JSONObject result) {
        boolean blockAdult = SettingsManager.isValue(this, SettingsManager.TAG_SPACES_BLOCK_ADULT);
        // All three are cleared together so that the video titles and their link lists start
        // aligned at index 0.
        mAdapter.clear();
        mVideoAdapter.clear();
        mVideoLinks.clear();
        JSONArray tracks = result.optJSONArray("tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject item = tracks.optJSONObject(i);
            // With the adult block on, a track flagged "adult" is skipped, while a missing flag
            // counts as false.
            if (blockAdult && item.optBoolean("adult"))
                continue;
            Track track = new Track(item.optString("artist"), item.optString("title"));
            // The null fallback leaves a track with no "url" without a URL instead of giving it an
            // empty string.
            track.setURL(item.optString("url", null));
            mAdapter.add(track);
        }
        JSONArray videos = result.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject item = videos.optJSONObject(i);
            JSONArray links = item.optJSONArray("links");
            // The skip happens before either list is added to, which keeps them aligned. For
            // example, with the block on and videos [A adult, B], B lands at position 0 in both
            // lists.
            if ((blockAdult && item.optBoolean("adult")) || links == null)
                continue;
            ArrayList<Video> qualities = new ArrayList<>();
            // Each link becomes one quality entry, and every entry carries the video's title.
            for (int j = 0; j < links.length(); j++) {
                JSONObject link = links.optJSONObject(j);
                qualities.add(new Video(item.optString("title"), link.optString("url"),
                        link.optString("type"), link.optString("description")));
            }
            mVideoLinks.add(qualities);
            mVideoAdapter.add(item.optString("title"));
        }
        // The toast shows only when both tracks and videos came back empty after filtering.
        if (mAdapter.getCount() == 0 && mVideoAdapter.getCount() == 0)
            Toast.makeText(this, R.string.nothing_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * The player's state for the track this screen started.
     */
    @Override
    protected void onPlayerState(int status) {
        // Without a selected track this screen started nothing, so the state is ignored.
        if (mAdapter.getSelectedTrack() == null)
            return;
        switch (status) {
            case MusicService.STATUS_PLAYING:
                mAdapter.setPlayStatus();
                break;
            case MusicService.STATUS_PAUSED:
                mAdapter.pause();
                break;
            // When a track finishes, the adapter moves on to the next one; statuses other than the
            // three listed are ignored.
            case MusicService.STATUS_COMPLETED:
                mAdapter.playNext();
                break;
        }
    }
}
