/*
 * Lists a Last.fm user's friends and opens LastFMFriendMusic for a tapped one. refresh takes the
 * user name from the arguments or, when none was given, the app's stored Last.fm username, loads
 * User.getFriends in the background and, if the fragment is still added, sets a new adapter. It
 * then reports the friend count to the host activity when that is Friends or LastFMFriends.
 */
package com.renrovan.media.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.renrovan.media.R;
import com.renrovan.media.adapters.LastFMFriendListAdapter;
import com.renrovan.media.tools.AsyncTask;
import com.renrovan.media.tools.Const;
import com.renrovan.media.tools.Logger;
import com.renrovan.media.ui.Friends;
import com.renrovan.media.ui.LastFMFriendMusic;
import com.renrovan.media.ui.LastFMFriends;
import com.renrovan.media.ui.MusicApp;

import de.umass.lastfm.User;

import java.util.ArrayList;

/**
 * The Last.fm friends of the signed-in user, or of the user named in newInstance(name); a friend
 * opens their music.
 */
public class LastFMFriendsFragment extends BaseListFragment {

    private static final String ARG_NAME = "name";

    /**
     * Sets no arguments at all; refresh handles the null bundle by using the stored username.
     */
    public static LastFMFriendsFragment newInstance() {
        return new LastFMFriendsFragment();
    }

    public static LastFMFriendsFragment newInstance(String name) {
        LastFMFriendsFragment fragment = new LastFMFriendsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.no_friends));
        refresh();
    }

    @Override
    public void refresh() {
        setListShown(false);
        // A missing bundle and a bundle without a name both fall back to the stored Last.fm
        // username.
        String name = getArguments() != null ? getArguments().getString(ARG_NAME) : null;
        final String user = name != null ? name : ((MusicApp) getActivity().getApplication()).getLastFMUsername();
        new AsyncTask<Void, Void, ArrayList<User>>() {
            @Override
            protected ArrayList<User> doInBackground(Void... params) {
                try {
                    // Only the first page of friends is used; any failure is logged and gives an
                    // empty list, which shows the no_friends text and reports a count of 0.
                    return new ArrayList<>(User.getFriends(user, Const.LASTFM_API_KEY).getPageResults());
                } catch (Exception ex) {
                    Logger.debug(this, ex);
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(ArrayList<User> friends) {
                // The load can finish after the fragment is removed; getActivity would then be
                // null for the adapter.
                if (!isAdded())
                    return;
                LastFMFriendListAdapter adapter = new LastFMFriendListAdapter(getActivity(), R.layout.row_lastfm_friend);
                adapter.addAll(friends);
                adapter.setOnItemClickListener(new LastFMFriendListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, User user) {
                        Intent intent = new Intent(getActivity(), LastFMFriendMusic.class);
                        // Passes both the friend's Last.fm user name and their real name to
                        // LastFMFriendMusic.
                        intent.putExtra("name", user.getName());
                        intent.putExtra("real_name", user.getRealname());
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(int position) {
                    }
                });
                setListAdapter(adapter);
                // Only these two host activities are told the count; any other host gets nothing.
                if (getActivity() instanceof Friends) {
                    ((Friends) getActivity()).setFriendsCount(friends.size());
                } else if (getActivity() instanceof LastFMFriends) {
                    ((LastFMFriends) getActivity()).setFriendsCount(friends.size());
                }
            }
        }.execute();
    }
}
