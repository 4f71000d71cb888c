package com.renrovan.media.fragments;

import android.content.Context;

import com.renrovan.media.ui.MainActivity;

/**
 * The drawer's section; until its screen is built it only reports the section to MainActivity.
 */
public class HistoryFragment extends BaseListFragment {

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Adding a fragment with a menu rebuilds the options menu, which shows the new title.
        setHasOptionsMenu(true);
        ((MainActivity) context).onSectionAttached(MainActivity.NAV_HISTORY);
    }
}
