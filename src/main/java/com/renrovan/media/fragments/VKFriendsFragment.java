package com.renrovan.media.fragments;

/**
 * The friends list; its screen is built with the friends jobs.
 */
public class VKFriendsFragment extends BaseListFragment {

    public static VKFriendsFragment newInstance(boolean isVideoParent) {
        return new VKFriendsFragment();
    }

    public static VKFriendsFragment newInstance() {
        return new VKFriendsFragment();
    }
}
