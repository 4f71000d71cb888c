/*
 * Builds the popular list anew from one of two sources each time refresh runs. With VK sync and
 * the vk_in_popular setting on, loadVKPopular asks VK's audio.getPopular for 100 tracks and fills
 * mVKAdapter. Otherwise a LastFMTracksTask runs loadTopTracks on a snapshot of the genre settings,
 * and onLoaded builds mAdapter. A tapped Last.fm track goes through findAndPlay before mAdapter
 * plays it, while a VK track plays at once. onPlayerState forwards player states to whichever
 * adapter is the list's current one.
 */
package com.renrovan.media.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.renrovan.media.R;
import com.renrovan.media.adapters.PlayerStateAdapter;
import com.renrovan.media.adapters.TopTrackListAdapter;
import com.renrovan.media.adapters.VKTopTrackListAdapter;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.SettingsManager;
import com.renrovan.media.tools.Track;
import com.renrovan.media.ui.MainActivity;
import com.renrovan.media.ui.MusicApp;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import de.umass.lastfm.Chart;
import de.umass.lastfm.Tag;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Last.fm's popular tracks: the chart (top_overall), or the top tracks of one random favourite
 * genre (top_random_genre) or of all favourite genres (top_favorite_genre); the chart too when
 * no genre is chosen. A tapped track's stream is found, then it plays. With VK sync and
 * vk_in_popular on, VK's popular audio instead, which plays at once.
 */
public class PopularFragment extends BaseListFragment {

    /**
     * Taken in onAttach, so it is ready before the view exists and before refresh runs.
     */
    private MusicApp mApp;
    private TopTrackListAdapter mAdapter;
    /**
     * Null until a VK load has completed.
     */
    private VKTopTrackListAdapter mVKAdapter;

    public static PopularFragment newInstance() {
        return new PopularFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_POPULAR);
        mApp = (MusicApp) context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_tracks));
        // setEmptyText needs the list view, which exists by now.
        refresh();
    }

    @Override
    public void refresh() {
        // The list stays hidden until an adapter is set or the VK request fails.
        setListShown(false);
        if (mApp.isSyncVK() && SettingsManager.isValue(mApp, SettingsManager.VK_IN_POPULAR_ACTIVE, false)) {
            loadVKPopular();
            return;
        }
        // The settings are copied on the UI thread so the background load works on a fixed
        // snapshot, and the list copy keeps later changes to the favourites from reaching it.
        final List<String> genres = new ArrayList<>(mApp.getFavoriteGenreList());
        final boolean overall = mApp.getIsTopOverall();
        final boolean byFavorite = mApp.getIsTopByFavoriteGenre();
        final boolean byRandom = mApp.getIsTopByRandomGenre();
        new LastFMTracksTask() {
            @Override
            protected Iterable<de.umass.lastfm.Track> load() {
                return loadTopTracks(genres, overall, byFavorite, byRandom);
            }

            @Override
            protected void onLoaded(ArrayList<Track> tracks) {
                mAdapter = new TopTrackListAdapter(getActivity(), R.layout.row_top_track, tracks);
                mAdapter.setOnItemClickListener(new TopTrackListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, Track track) {
                        playTrack(position, track);
                    }

                    @Override
                    public void onItemLongClick(int position, Track track) {
                    }
                });
                setListAdapter(mAdapter);
            }
        }.execute();
    }

    /**
     * VK's popular audio; with popular_vk_images on, each track's tag is its album cover.
     */
    private void loadVKPopular() {
        // One request for 100 tracks, whose answer arrives in a listener rather than a task.
        new VKRequest("audio.getPopular", VKUtil.paramsFrom("count", 100)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // The answer can come after the fragment has left, and then it is ignored.
                if (!isAdded())
                    return;
                boolean covers = SettingsManager.isValue(mApp, SettingsManager.DOWNLOAD_IMAGES_FOR_VK_ITEMS, false);
                mVKAdapter = new VKTopTrackListAdapter(getActivity(), R.layout.row_top_track);
                JSONArray items = response.json.optJSONArray("response");
                for (int i = 0; i < items.length(); i++) {
                    VKApiAudio audio = new VKApiAudio().parse(items.optJSONObject(i));
                    // A track gets a cover tag only with the setting on and only when the album
                    // has a thumb; its photo_300 URL becomes the tag.
                    JSONObject album = items.optJSONObject(i).optJSONObject("album");
                    if (covers && album != null && album.optJSONObject("thumb") != null)
                        audio.setTag(album.optJSONObject("thumb").optString("photo_300"));
                    mVKAdapter.add(audio);
                }
                mVKAdapter.setOnItemClickListener(new VKTopTrackListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, VKApiAudio track) {
                        mApp.setCurrentPlayFragment(PopularFragment.this);
                        mVKAdapter.play(track);
                    }

                    @Override
                    public void onItemLongClick(int position, VKApiAudio track) {
                    }
                });
                setListAdapter(mVKAdapter);
            }

            @Override
            public void onError(VKError error) {
                // The list is shown again after a failure, so the hidden state from refresh does
                // not remain.
                if (isAdded())
                    setListShown(true);
            }
        });
    }

    static Collection<de.umass.lastfm.Track> loadTopTracks(List<String> genres, boolean overall,
                                                          boolean byFavorite, boolean byRandom) {
        // top_overall wins over the genre modes. With no favourite genres, or with neither genre
        // mode on, the chart is used.
        if (!overall && genres.size() > 0) {
            if (byFavorite) {
                List<de.umass.lastfm.Track> tracks = new ArrayList<>();
                // Tracks are deduplicated by "artist - name" across genres, keeping the first
                // genre's copy. For example, a track in both the rock and the indie top lists
                // appears once, at its rock place.
                Set<String> names = new HashSet<>();
                for (String genre : genres) {
                    for (de.umass.lastfm.Track track : Tag.getTopTracks(genre, Const.LASTFM_API_KEY)) {
                        if (names.add(track.getArtist() + " - " + track.getName()))
                            tracks.add(track);
                    }
                }
                return tracks;
            } else if (byRandom) {
                // nextInt gives an index from 0 to size - 1, so with three genres one of the three
                // is used.
                return Tag.getTopTracks(genres.get(new Random().nextInt(genres.size())), Const.LASTFM_API_KEY);
            }
        }
        // Only the results of the chart's first page are returned.
        return Chart.getTopTracks(Const.LASTFM_API_KEY).getPageResults();
    }

    private void playTrack(final int position, final Track track) {
        // Playback by mAdapter is passed to findAndPlay as the step to run last.
        findAndPlay(mApp, mAdapter, position, track, new Runnable() {
            @Override
            public void run() {
                mAdapter.play(track);
            }
        });
    }

    /**
     * Tells that no stream was found, unless the show_track_not_found setting is off.
     */
    public static void showTrackNotFound(MusicApp app, Track track) {
        if (SettingsManager.isValue(app, SettingsManager.TAG_SHOW_TRACK_NOT_FOUND_MSG))
            Toast.makeText(app, app.getString(R.string.track_not_found,
                    track.getArtist() + " - " + track.getName()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPlayerState(int status) {
        // Both adapters can exist after a switch of source, so the VK one is used only while it is
        // the list's adapter.
        if (mVKAdapter != null && getListAdapter() == mVKAdapter) {
            PlayerStateAdapter.onPlayerState(mVKAdapter, mVKAdapter.getPosition(mVKAdapter.getSelectedTrack()), status);
            return;
        }
        // Null before the first Last.fm load has finished.
        if (mAdapter == null)
            return;
        PlayerStateAdapter.onPlayerState(mAdapter, mAdapter.getPosition(mAdapter.getSelectedTrack()), status);
    }
}
