/*
 * Loads the videos of the VK owner whose id the arguments carry with one video.get request and
 * lists their titles in single-choice mode. The parsed videos sit in mVideos in the same order as
 * the adapter's titles, so a tapped position indexes straight into it. A tap hands the video to
 * the host's action list, then opens its player URL with ACTION_VIEW. A failed request shows its
 * message through VKFriendsFragment.showError.
 */
package com.renrovan.media.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrovan.media.R;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.ui.BaseActivity;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * A VK user's videos. A row selects the video for the host's actions and opens VK's player page.
 */
public class VKFriendVideoPlaylistFragment extends BaseListFragment {

    /**
     * Filled in response order, so list position i is mVideos.get(i) in onListItemClick.
     */
    private final ArrayList<VKApiVideo> mVideos = new ArrayList<>();

    /**
     * The id is read back in onActivityCreated as video.get's owner_id; the request asks for count
     * 100.
     */
    public static VKFriendVideoPlaylistFragment newInstance(String id) {
        VKFriendVideoPlaylistFragment fragment = new VKFriendVideoPlaylistFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListShown(false);
        new VKRequest("video.get", VKUtil.paramsFrom("owner_id", getArguments().getString("id"), "count", 100))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        // Videos sit under response.items; each is parsed into a VKApiVideo whose
                        // title becomes the row text.
                        JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
                        ArrayList<String> titles = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            mVideos.add(new VKApiVideo().parse(items.optJSONObject(i)));
                            titles.add(mVideos.get(i).title);
                        }
                        // The answer can arrive after the fragment is detached, when getActivity()
                        // is null and getString would throw.
                        if (isAdded()) {
                            // The activated row layout with single choice mode keeps the tapped
                            // video highlighted.
                            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, titles));
                            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            setEmptyText(getString(R.string.vk_no_video));
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        VKFriendsFragment.showError(VKFriendVideoPlaylistFragment.this, error);
                    }
                });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        VKApiVideo video = mVideos.get(position);
        ((BaseActivity) getActivity()).updateActionList(video);
        // The action list is updated first, so the selection holds even when no app opens the
        // player URL; that case is only logged.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.player)));
        } catch (ActivityNotFoundException ex) {
            Logger.error(this, ex);
        }
    }
}
