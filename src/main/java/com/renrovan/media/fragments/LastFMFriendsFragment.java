package com.renrovan.media.fragments;

/**
 * The friends list; its screen is built with the friends jobs.
 */
public class LastFMFriendsFragment extends BaseListFragment {

    public static LastFMFriendsFragment newInstance() {
        return new LastFMFriendsFragment();
    }
}
