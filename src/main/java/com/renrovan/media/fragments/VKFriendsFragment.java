/*
 * Lists the VK friends of either the signed-in user or the user id in the arguments, using a
 * friends.get request that asks for first and last names. Each friend's JSON object is kept in
 * mFriends at the same position as its "first last" row. After loading, the row count goes to the
 * host when it is Friends or VKFriends. A tap starts VKFriendVideo or VKFriendMusic, picked by the
 * video_parent argument, with the friend's id and names as extras. showError is shared with
 * VKFriendVideoPlaylistFragment.
 */
package com.renrovan.media.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrovan.media.R;
import com.renrovan.media.ui.Friends;
import com.renrovan.media.ui.VKFriendMusic;
import com.renrovan.media.ui.VKFriendVideo;
import com.renrovan.media.ui.VKFriends;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The VK friends of the signed-in user, or of the user with the given id. Their count goes to the
 * host's badge; a row opens the friend's audio, or the friend's videos when the list was opened
 * from videos.
 */
public class VKFriendsFragment extends BaseListFragment {

    /**
     * Raw friend objects in row order; onListItemClick reads id, first_name and last_name from
     * them.
     */
    private final ArrayList<JSONObject> mFriends = new ArrayList<>();

    /**
     * Passes a null id, which onActivityCreated turns into a request without user_id.
     */
    public static VKFriendsFragment newInstance(boolean isVideoParent) {
        return newInstance(null, isVideoParent);
    }

    /**
     * video_parent is false here, so a tapped friend opens VKFriendMusic.
     */
    public static VKFriendsFragment newInstance() {
        return newInstance(false);
    }

    /**
     * Both values live in the arguments, so they survive the fragment being recreated.
     */
    public static VKFriendsFragment newInstance(String id, boolean isVideoParent) {
        VKFriendsFragment fragment = new VKFriendsFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("video_parent", isVideoParent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListShown(false);
        // Asking for these fields makes each item carry the names used for the row text.
        VKParameters params = VKUtil.paramsFrom("fields", "first_name,last_name");
        // user_id is added only for a non-null id; with no user_id the request returns the
        // signed-in user's friends.
        if (getArguments().getString("id") != null) {
            params.put("user_id", getArguments().getString("id"));
        }
        new VKRequest("friends.get", params).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    mFriends.add(items.optJSONObject(i));
                    // optString gives "" for a missing field, so a friend with first_name "A" and
                    // no last_name shows as "A ".
                    names.add(items.optJSONObject(i).optString("first_name") + " " + items.optJSONObject(i).optString("last_name"));
                }
                // A late response may find the fragment detached; then the list, empty text and
                // badge are left alone.
                if (isAdded()) {
                    setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
                    setEmptyText(getString(R.string.vk_no_friends));
                    // The count is names.size(), one per row; any other host gets no count.
                    if (getActivity() instanceof Friends) {
                        ((Friends) getActivity()).setFriendsCount(names.size());
                    } else if (getActivity() instanceof VKFriends) {
                        ((VKFriends) getActivity()).setFriendsCount(names.size());
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                showError(VKFriendsFragment.this, error);
            }
        });
    }

    /** Shows a failed load's message in place of the list. */
    static void showError(BaseListFragment fragment, VKError error) {
        // Does nothing once detached. Otherwise errorCode 6 with errorMessage "x" becomes the
        // empty text "Error 6: x", and the list is shown so that text replaces the progress
        // indicator.
        if (fragment.isAdded()) {
            fragment.setEmptyText(String.format("Error %d: %s", error.errorCode, error.errorMessage));
            fragment.setListShown(true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        JSONObject friend = mFriends.get(position);
        // true in video_parent opens VKFriendVideo, false opens VKFriendMusic.
        Intent intent = new Intent(getActivity(),
                getArguments().getBoolean("video_parent") ? VKFriendVideo.class : VKFriendMusic.class);
        // optString yields "" for a missing field, so each extra is a non-null string.
        intent.putExtra("id", friend.optString("id"));
        intent.putExtra("first_name", friend.optString("first_name"));
        intent.putExtra("last_name", friend.optString("last_name"));
        startActivity(intent);
    }
}
