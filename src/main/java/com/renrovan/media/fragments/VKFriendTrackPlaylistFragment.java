/*
 * Loads VK audio with one API call whose method name, optional parameter key and value come from
 * the fragment arguments, and fills a list adapter that also plays the tracks. The request is sent
 * from onActivityCreated with the list hidden, and the list is shown once the response is parsed.
 * Items without attachments are parsed as audio directly; items with attachments add only their
 * audio attachments. Clicking a row marks this fragment as MusicApp's current play fragment before
 * playing, and player states then drive the adapter through onPlayerState.
 */
package com.renrovan.media.fragments;

import android.os.Bundle;

import com.renrovan.media.R;
import com.renrovan.media.adapters.VKSearchTrackPlaylistAdapter;
import com.renrovan.media.player.MusicService;
import com.renrovan.media.ui.MusicApp;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A playlist of VK audio: a user's audio (newInstance(id)), or what another VK method lists, such
 * as a search or the audio attached to the posts of a wall. A row plays through
 * VKSearchTrackPlaylistAdapter, which tells the host activity the selected track.
 */
public class VKFriendTrackPlaylistFragment extends BaseListFragment {

    /**
     * Holds the parsed tracks and the play state; created in onActivityCreated.
     */
    private VKSearchTrackPlaylistAdapter mAdapter;

    public static VKFriendTrackPlaylistFragment newInstance(String id) {
        // A user's audio: audio.get with owner_id set to the given id.
        return newInstance("audio.get", "owner_id", id);
    }

    /**
     * The arguments carry the call: method name, parameter key and its value; a null value sends
     * the call without that parameter.
     */
    public static VKFriendTrackPlaylistFragment newInstance(String method, String key, String value) {
        VKFriendTrackPlaylistFragment fragment = new VKFriendTrackPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("method", method);
        args.putString("key", key);
        args.putString("value", value);
        fragment.setArguments(args);
        return fragment;
    }

    /** Each list is its own player screen, so the state of a track goes to the list that started it. */
    @Override
    public String getFragmentName() {
        // Method and value keep the names of different lists apart, e.g. audio.get for owner 123
        // ends in ":audio.get:123".
        return super.getFragmentName() + ":" + getArguments().getString("method") + ":" + getArguments().getString("value");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new VKSearchTrackPlaylistAdapter(getActivity(), R.layout.row_vk_track);
        mAdapter.setOnItemClickListener(new VKSearchTrackPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, VKApiAudio track) {
                ((MusicApp) getActivity().getApplication()).setCurrentPlayFragment(VKFriendTrackPlaylistFragment.this);
                // The fragment is made current before play, so MusicApp knows which list started
                // the track.
                mAdapter.play(track);
            }

            @Override
            public void onItemLongClick(int position) {
            }
        });
        setListAdapter(mAdapter);
        // Hidden until the response arrives, so the list fragment shows its progress indicator
        // meanwhile.
        setListShown(false);
        // One call asks for a count of 100, and no further pages are requested.
        VKParameters params = VKUtil.paramsFrom("count", 100);
        // Only a non-null value adds the key parameter, so a method can run with the count alone.
        if (getArguments().getString("value") != null) {
            params.put(getArguments().getString("key"), getArguments().getString("value"));
        }
        new VKRequest(getArguments().getString("method"), params).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Wall posts carry the audio among their attachments.
                JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
                // Each item is either audio itself or a post whose attachments are scanned; a post
                // whose attachments hold no audio adds nothing.
                for (int i = 0; i < items.length(); i++) {
                    JSONArray attachments = items.optJSONObject(i).optJSONArray("attachments");
                    if (attachments == null) {
                        mAdapter.add(new VKApiAudio().parse(items.optJSONObject(i)));
                    }
                    // The null test in the loop condition skips the scan for plain audio items.
                    for (int j = 0; attachments != null && j < attachments.length(); j++) {
                        JSONObject attachment = attachments.optJSONObject(j);
                        if ("audio".equals(attachment.optString("type"))) {
                            mAdapter.add(new VKApiAudio().parse(attachment.optJSONObject("audio")));
                        }
                    }
                }
                // Tracks are added even when detached; only the view updates need the fragment
                // attached.
                if (isAdded()) {
                    // The empty text is set only now, so it shows only after a load that returned
                    // no tracks.
                    setEmptyText(getString(R.string.vk_no_audio));
                    setListShown(true);
                }
            }

            @Override
            public void onError(VKError error) {
                // Errors go to the helper on VKFriendsFragment, together with this fragment.
                VKFriendsFragment.showError(VKFriendTrackPlaylistFragment.this, error);
            }
        });
    }

    @Override
    public void onPlayerState(int status) {
        // Completion moves on to the next track in this list; any other status is ignored.
        if (status == MusicService.STATUS_PLAYING) {
            mAdapter.setPlayStatus();
        } else if (status == MusicService.STATUS_PAUSED) {
            mAdapter.pause();
        } else if (status == MusicService.STATUS_COMPLETED) {
            mAdapter.playNext();
        }
    }
}
